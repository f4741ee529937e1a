/*
 * Installer wizard screen that collects a user name, organization and license key, checks the key,
 * and writes the encoded values to a properties file. setInstallerContext must run first: it reads
 * localized messages and compiler variables, builds the Swing fields, and only then loads saved
 * properties to prefill them. next() either saves a trial expiry, skips ahead in bundle mode, or
 * checks all three fields and validates the key. Validation uses a digit-checksum path when
 * TFO_INSTALL_TYPE is unset and a parsed-serial path otherwise. One shared Properties object
 * carries loaded entries into later saves, and getConfigFilePath picks the file location per
 * platform.
 */
package com.tf.installer.screen;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.runtime.util.IconHelper;
import com.tf.serial.SerialInfo;
import com.tf.serial.SerialParser;
import com.tf.webtop.digest.LicenseEncoder;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LicenseKeyScreen extends AbstractInstallerScreen {
	
	private static final String REGISTERED_NAME_KEY = "RegisteredName";
	private static final String REGISTERED_ORG_KEY = "RegisteredOrg";
	private static final String REGISTERED_KEY_PROP = "RegisteredKey";
	private static final String TRIAL_EXPIRY_KEY = "KCEDR7";
	/**
	 * Static, so an override from TFO.INI.FILE holds for every instance; getConfigFilePath appends
	 * it to the chosen directory.
	 */
	private static String iniFileName = "tfoini.properties";
	
	private JPanel panel;
	private JTextField nameField, orgField, keyField;
	private final String primaryVarName = "", secondaryVarName = 
							"", editionVarName = "";
	private final String windowsConfigDirVarName = "", macConfigDirVarName = "", unixConfigDirVarName = "";
	private final String customerList = "";
	private String userNameText = "User Name:",
	   	orgText = "Organization:",
	   	licenseKeyText = "License Key:",
	   	title = "License information",
	   	subTitle = "Please enter your license information below.",
	   	emptyFieldMessage = "Please enter the field.",
	   	adminGroupMessage = "Admin Group Required.", wrongSerialMessage = "";
	/**
	 * Both stay false when the edition compiler variable is unset or is neither "trial" nor
	 * "bundle".
	 */
	private boolean trialMode = false, bundleMode = false;
	/**
	 * Number of days added to the current time for the trial expiry.
	 */
	private long trialDays = 30;
	private String primaryVarValue = null;
	private String secondaryVarValue = null;
    /**
     * Holds both the entries loaded from an existing file and the ones set on this screen; each
     * save writes the whole set, so loaded entries are written back as they were.
     */
    Properties properties = new Properties();	
	/**
	 * Returns the panel built in setInstallerContext, so it is null if called before the context
	 * is set.
	 */
	public JComponent createComponent() {		
		return panel;
	}
	
	@Override
	public void setInstallerContext(InstallerContext ctx) {
		super.setInstallerContext(ctx);
		this.title = ctx.getMessage("WizardUserInfo");
		this.subTitle = ctx.getMessage("UserInfoDesc");
		this.userNameText = ctx.getMessage("UserInfoName");
		this.orgText = ctx.getMessage("UserInfoOrg");
		this.licenseKeyText = ctx.getMessage("UserInfoLicenseKey");
		this.wrongSerialMessage = ctx.getMessage("WrongSerial");
		this.adminGroupMessage = ctx.getMessage("AdminGroupRequired");
		this.emptyFieldMessage = subTitle;
		this.primaryVarValue = ctx.getCompilerVariable(primaryVarName);
		this.secondaryVarValue = ctx.getCompilerVariable(secondaryVarName);
		String installType = ctx.getCompilerVariable(editionVarName);
		trialMode = "trial".equals(installType);
		bundleMode = "bundle".equals(installType);
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and the
		// empty catch keeps the default of 30 days.
		String nagDays = ctx.getCompilerVariable("TFO.NAG.TRIAL.DAYS");
		try {
			trialDays = Integer.parseInt(nagDays);			
		} catch(NumberFormatException e) {
		}
		// The fields must exist before loadProperties, which writes saved values into them.
		buildUi();
		// The file name is overridden before loading, so later saves go to the same file that was
		// read.
		String iniFileNameStr = ctx.getCompilerVariable("TFO.INI.FILE");
		if(iniFileNameStr != null) {
			iniFileName = iniFileNameStr;
		}
		loadProperties();
	}
	
	private void buildUi() {
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
				
		JPanel centerPanel = new JPanel();
		JPanel imagePanel = new JPanel();
		
		imagePanel.setLayout(new BorderLayout());
		
		JLabel imageLabel = new JLabel(getImage());
		
		imagePanel.add(imageLabel, BorderLayout.CENTER);
	    
	    nameField = new JTextField();
	    orgField = new JTextField();
	    keyField = new JTextField();
	    centerPanel.setLayout(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.gridwidth = 0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    gbc.insets = new Insets(3, 10, 0, 3);
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(userNameText), gbc);
	    gbc.gridy++;
	    centerPanel.add(nameField, gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(orgText), gbc);
	    gbc.gridy++;
	    centerPanel.add(orgField, gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(licenseKeyText), gbc);
	    gbc.gridy++;
	    centerPanel.add(keyField, gbc);
	    panel.add(centerPanel, BorderLayout.CENTER);
	    panel.add(imagePanel, BorderLayout.WEST);
	}	
 
	/**
	 * This getter and the two below return trimmed field text, or an empty string before the UI is
	 * built.
	 */
	public String getName() {
		if (nameField != null)
			return nameField.getText().trim();
		return ""; 
	}

	public ImageIcon getImage() {
		ImageIcon icon = new ImageIcon(IconHelper.getIconUrl("wizard.png"));
		return icon;
	}

	public String getOrg() {
		if (orgField != null)
			return orgField.getText().trim();
		return "";
	}
	
	public String getLicenseKey() {
		if (keyField != null)
			return keyField.getText().trim();
		return "";
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubTitle() {
		return subTitle;
	}
	
	public boolean isFillHorizontal() {
		return true;
	}
	
	public boolean isFillVertical() {
		return false;
	}
	
	/**
	 * An empty key short-circuits only in trial mode, which returns the result of saving the
	 * expiry, or in bundle mode, which moves on without saving. Otherwise, including an empty key
	 * in neither mode, the fields are checked in order. The first empty field stops with a
	 * warning, and only after all three pass is the key validated and stored.
	 */
	public boolean next() {
		
		if(isFieldEmpty(keyField)) {
			if(trialMode) {
				return saveTrialExpiry();
			} else if(bundleMode) {
				return true;
			}
		}
		return validateField(nameField) && 
				validateField(orgField) && 
				validateField(keyField) && validateAndStore();
			
	}
	
	private boolean saveTrialExpiry() {
		// Casting to long before multiplying keeps the arithmetic out of int range: 30 days gives
		// 30 * 86,400,000 = 2,592,000,000 ms, which exceeds Integer.MAX_VALUE.
		long curTime = System.currentTimeMillis() + (long)trialDays * 24 * 60 * 60 * 1000;
		String encodedTime = LicenseEncoder.encode(String.valueOf(curTime));
		properties.setProperty(TRIAL_EXPIRY_KEY, encodedTime);
		return saveProperties();
	}
		
	/**
	 * Whitespace-only text counts as empty.
	 */
	private static boolean isFieldEmpty(JTextField field) {
		return field.getText().trim().length() == 0;
	}
	
	private boolean validateField (JTextField field) {
		if (isFieldEmpty(field)) {
			// Message type 2 is the value of JOptionPane.WARNING_MESSAGE.
			Util.showMessage(emptyFieldMessage, 2);
			field.requestFocus();
			return false;
		}
		return true;
	}
	
	private boolean validateAndStore(){
		// Upper-casing with Locale.ENGLISH keeps the validated and stored key independent of the
		// default locale, for example the Turkish dotted i.
		String key = keyField.getText().trim().toUpperCase(Locale.ENGLISH);
		if (!validate(key)) {			
			Util.showMessage(wrongSerialMessage, 2);
			keyField.requestFocus();
			return false;
		}
		// Name and organization are stored as typed, untrimmed, while the key is stored trimmed
		// and upper-cased.
		properties.put(REGISTERED_NAME_KEY, LicenseEncoder.encode(nameField.getText()));
		properties.put(REGISTERED_ORG_KEY, LicenseEncoder.encode(orgField.getText()));
		properties.put(REGISTERED_KEY_PROP, LicenseEncoder.encode(key));
		// Any save failure, whatever its cause, shows the admin-group message and keeps the user
		// on the screen.
		if (saveProperties()) {
			return true;
		} else {
			Util.showMessage(adminGroupMessage, 2);
			return false;
		}
	}
	
	/**
	 * On Windows the compiler value "windir" resolves to the WINDIR environment value plus
	 * system32, and "user.home" becomes null so the home fallback applies. A leading dot is
	 * resolved against the installation directory: "./conf" leaves "/conf", which new File puts
	 * under that directory. When no path is found, the fallback is the user's home plus the
	 * TFO_CONFIGFOLDER value, or the home directory itself when that variable is unset.
	 */
	private String getConfigFilePath() {			
		String path = null;
		if (Util.isWindows()) { // for windows
			String prefDir = getInstallerContext().getCompilerVariable(windowsConfigDirVarName);
			if (prefDir != null) {
				if (prefDir.equalsIgnoreCase("windir")) {
					prefDir = (WinEnvVars.getenv(prefDir) + File.separatorChar + "system32");
				} else if (prefDir.equalsIgnoreCase("user.home")) {
					prefDir = null;
				} else if (prefDir.startsWith(".")) {
					prefDir = new File(getInstallerContext().getInstallationDirectory(), prefDir.substring(1)).getAbsolutePath();
				}
			}
			path = prefDir;
		}	else if (Util.isMacOS()) { // for mac OS.
			path = getInstallerContext().getCompilerVariable(macConfigDirVarName);

		} else { // for the others : Unix, Linux etc.
			path = getInstallerContext().getCompilerVariable(unixConfigDirVarName);
		}
		
		if (path == null) {
			String folderName = getInstallerContext().getCompilerVariable("TFO_CONFIGFOLDER");
			if (folderName == null) {
				folderName = "";
			}
			// get current user's home directory path.
			String userHome = System.getProperty("user.home");
			path = new File(userHome, folderName).getAbsolutePath();
		}
		return (path + File.separator + iniFileName);
	}
	
	private boolean saveProperties() {
	    
		try {
			String iniFilePath = getConfigFilePath();
			
			// The canonical form resolves relative segments, so the parent checked and created
			// below is the real target directory.
			File iniFile = (new File(iniFilePath)).getCanonicalFile(); 
	        File parentFolder = iniFile.getParentFile();
	        if (!parentFolder.exists()) {
	        	// The mkdirs result is not checked; a failure surfaces as an IOException from
	        	// FileOutputStream.
	        	parentFolder.mkdirs();
	        }
			FileOutputStream out = new FileOutputStream(iniFile);
			properties.store(out, "TFO License" );
			out.close();
			
	        if (Util.isLinux() || Util.isMacOS()) {
	            // On Linux and macOS the file is opened to all users, and waitFor blocks until
	            // chmod exits; its exit code is not checked.
	            String[] params = {"chmod", "777", iniFile.getPath()};
	            Runtime.getRuntime().exec(params).waitFor();
	        }
	        return true;
			
		} catch (InterruptedException e1) {

			e1.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}		
		// Reached only after either exception has been printed.
		return false;
	}

	/**
	 * A missing file leaves the properties empty and the fields blank. A non-empty
	 * VENDOR_SPECIFIC_KEY compiler variable takes precedence over any saved key, and its field is
	 * disabled so it cannot be edited.
	 */
	private void loadProperties(){
		try {
			File iniFile = null;
			String iniFilePath = getConfigFilePath();
			iniFile = new File(iniFilePath);
			if (iniFile.exists()) {
				FileInputStream in = new FileInputStream(iniFile);
				properties.load(in);
			} 
			String registeredName = properties.getProperty(REGISTERED_NAME_KEY);
			if (registeredName != null) {
				nameField.setText(LicenseEncoder.decode(registeredName));
			}
			
			String registeredOrg = properties.getProperty(REGISTERED_ORG_KEY);
			if (registeredOrg != null) {
				orgField.setText(LicenseEncoder.decode(registeredOrg));
			}
			
			String compilerLicense = getInstallerContext().getCompilerVariable("VENDOR_SPECIFIC_KEY"); 
			if(compilerLicense != null && !compilerLicense.equals("")){
				keyField.setText(LicenseEncoder.decode(compilerLicense));
				keyField.setEnabled(false);
			} else {
				String registeredKey = properties.getProperty(REGISTERED_KEY_PROP);
				if (registeredKey == null)
					return;
				keyField.setText(LicenseEncoder.decode(registeredKey));
			}		
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}	
	}
	
	private final static int KEY_LENGTH = 18;
	private final char[] KEY_WEIGHTS = {};
		
	/**
	 * A null key fails. An unset or non-numeric TFO_INSTALL_TYPE selects the checksum path; any
	 * other value selects the parsed-serial checks.
	 */
	public boolean validate(String key) {
		// null check.
		if(key == null) {
			return false;
		}		
		
		if (isInstallTypeUnset()) {
			return checkHaansoft(key);
		} else {
			return validateSerial(key);
		}
	}
	
	/**
	* Validate serial 
	* @param serial String
	* @return boolean
	*/
	private boolean validateSerial(String serial) {
		return validateLicense(serial);
	}
	
	/**
	* Validate the serial number against all installer conditions.
	* 
	* @param serial the serial number. 
	*/
	private boolean validateLicense(String serial) {
		// If the first format reports invalid, the key is reparsed with parseV2, and the four
		// checks below run on whichever result remains.
		SerialInfo info = SerialParser.parse(serial);
		if(!info.isValid()) {
			// Fall back to the alternative serial format.
			info = SerialParser.parseV2(serial);			
			info.isValid();
		}
		// All four checks must pass; evaluation stops at the first failure.
		return checkInstallType(info) && checkVersionPrefix(info) && checkInstallVariant(info) && checkVariant(info);
	}
	
	/**
	* Check the serial type against the installer edition
	* when the vendor field matches.
	* @param info parsed serial information
	* @return boolean
	*/
	private boolean checkVariant(SerialInfo info) {
		String type = info.getVendor();
		// A null vendor, or one that does not match the pattern, passes outright. Otherwise the
		// edition, defaulting to "trial" when blank, is looked up in the map. The mapped value
		// must equal the serial type, ignoring case, and any edition outside the three keys fails.
		if(type == null || !type.trim().matches("")) {
			return true;
		}
		
		String variant = getInstallerContext().getCompilerVariable(editionVarName);
		variant = (variant == null || variant.trim().equals("")) ? "trial" : variant;
		
		Map<String, String> map = new HashMap<String, String>(3);
		map.put("trial", "");
		map.put("boja", "");
		map.put("bundle", "");
		variant = map.get(variant);
		return (variant != null && variant.equalsIgnoreCase(info.getType()));
	}
	
	/**
	* Check the version
	* The version must start with 3
	* @param info parsed serial information
	* @return boolean
	*/
	private boolean checkVersionPrefix(SerialInfo info) {
		if(info == null) {
			return false;
		}
		
		// Only the first character matters: "3.2" passes, "2.9" fails.
		if(info.getVersion().startsWith("3")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	* Check the product type against the install type
	* 
	* @return boolean
	*/
	private boolean checkInstallType(SerialInfo info)	{
		if (info == null) {
			return false;
		}
		// Each call rereads the compiler variable. Type 0 accepts any product type, types 1 and 2
		// share one comparison, and types 3 and 4 each have their own. Any other value, including
		// -1, fails.
		if (getInstallType() == 0) {
			return true;
		} else if (getInstallType() == 1 || getInstallType() == 2) {
			if (info.getProductType().toUpperCase().equals("")
					|| info.getProductType().toUpperCase().equals("")) {
				return true;
			} else {
				return false;
			}
		} else if (getInstallType() == 3) {
			if (info.getProductType().toUpperCase().equals("")) {
				return true;
			} else {
				return false;
			}
		} else if (getInstallType() == 4) {
			if (info.getProductType().toUpperCase().equals("")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	* Check the install variant
	* 
	* @return boolean
	*/
	private boolean checkInstallVariant(SerialInfo info){
		if (info == null) {
			return false;
		}
		// The serial's name field is compared with the secondary variable and its vendor field is
		// checked by name. An empty name goes to the customer list, but only when the primary
		// variable starts with "9".
		String website = info.getName();
		String customName = info.getVendor();
		if (website.equals("")) {
			if (!isNotNineStart(getPrimaryVariable())) {// primary variable starts with "9"
				return (checkContains(customName));
			} else {
				return false;
			}
		} else if (website.equals(getSecondaryVariable())) {
			return (checkHostMatch(customName));
		}
		
		else {
			return false;
		}
	}
	
	/**
	* Check whether the customer list contains the given name
	* 
	* @return boolean
	*/
	private boolean checkContains(String fname){
		// indexOf is a substring test, so a name occurring anywhere in the list matches; "bc" is
		// found in "abc,def".
		if (customerList.indexOf(fname) > -1) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	* Check the compared result for Host Name at server key match
	* 
	* @return boolean
	*/
	private boolean checkHostMatch(String hostName) {
		// When the primary variable starts with "9", any host name starting with "9" matches;
		// otherwise the host name must equal the primary variable exactly.
		if (!isNotNineStart(getPrimaryVariable())) {
			if (!isNotNineStart(hostName)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (hostName.equals(getPrimaryVariable())) {
				return true;
			} else {
				return false;
			}
		}
	}	

	/**
	 * True when the text does not start with "9"; call sites negate it to mean "starts with 9".
	 */
	private boolean isNotNineStart(String tfhostname) {
		if (tfhostname.startsWith("9")) {
			return false;
		} else {
			return true;
		}
	}
	
    private String getSecondaryVariable(){
    	return secondaryVarValue;
    }
	
	private String getPrimaryVariable(){
		return primaryVarValue;
	}
	
	/**
	* Check the serial whether is OEM version or not
	* 
	* @param serial String
	* @return boolean
	*/
    public boolean checkOEMVersion(String serial) {
		// parse serial
		SerialInfo info = SerialParser.parse(serial);
		
		// Only the first serial format is parsed here, with no parseV2 fallback.
		if(info != null && info.isValid()) {
			if(info.getType().toUpperCase().equals("")) {
				return true;
			}
		}
    	return false;
    }
    
	/**
	* Get Install type : 
	*/
    public int getInstallType(){
    	// Stays -1 when the variable is unset or unparsable; "abc" throws NumberFormatException,
    	// which the catch turns into -1.
    	int type = -1;
    	try {
    		// Get compiler variable
    		String ret = getInstallerContext().getCompilerVariable("TFO_INSTALL_TYPE");
    		
    		if (ret == null){// compiler variable unset
    			return type;
    		} else {
    			type = new Integer(ret).intValue();
    			return type;
    		}
    	} catch (Exception ex) {

    		type = -1;
    	}
    	return type;
    }
	
    /**
	* Check compiler variable TFO_INSTALL_TYPE is unset
	*/
	private boolean isInstallTypeUnset(){
		if(getInstallType() == -1){
			return true;
		} else {
			return false;
		}
	}

	/**
	* 
	* Validate a numeric serial key by its two trailing check digits
	* 
	* @param serialKey String
	* @return boolean
	*/
	public boolean checkHaansoft(String serialKey){
		try {
			// Characters 0–7 form the site id and 9–15 the quantity, with position 8 skipped;
			// characters 16 and 17 are the two check digits. Keys shorter than 18 characters throw
			// ArrayIndexOutOfBoundsException and end in the catch as false. Only positions 4–7 are
			// explicitly required to be digits.
			char serialChars[] = serialKey.toCharArray();

			long siteId = 0;
			long quantity = 0;
			int checkSum = 0;
			int temp = 0;
			
			for (int i = 0; i < 8; i++){
				siteId = siteId * 10 + serialChars[i] - '0';
			}
			for (int i = 9; i < 16; i++){
				quantity = quantity * 10 + serialChars[i] - '0';
			}
			for (int i = 4; i < 8; i++){
				if (serialChars[i] < '0' || serialChars[i] > '9'){
					return false;
				}
			}
			// The last two digits of the quantity, e.g. 1234567 gives 67.
			temp = (int) quantity;
			temp = temp % 100;
			checkSum = computeCheckDigit(siteId, quantity, temp);
			// if the checksum doesn't match, just return false. 
			if (serialChars[16] - '0' != checkSum / 10
					|| serialChars[17] - '0' != checkSum % 10){
				return false;
			}
			// If the checksum is valid, return true.
			return true;
		} catch (Exception e){
			
		}
		return false;
	}
	
	/**
	* 
	* Compute the checksum of the serial key
	* 
	* @param siteId siteId
	* @param quantity Quantity
	* @param temp last two digits of the quantity
	* 
	* @return int
	*/
	private int computeCheckDigit(long siteId, long quantity, int temp){
		// a2 lies in 1..7. Example: site id 12345678 gives a1 = 12345678 mod 7 = 2; with quantity
		// 1234567, (2,000,000 + 1,234,567) mod 7 = 3,234,567 mod 7 = 0, so a2 = 1.
		int a1 = (int) (siteId % 7);
		int a2 = (int) ((((a1 * 1000000) + quantity) % 7) + 1);
		
		int checkSum = 0;
		int i;
		long multiplier;

		multiplier = 1;
		// Site id digits are taken from least significant up and weighted by entries 0–7; the
		// quantity digits below use entries 8–15. Because the quantity holds at most seven digits,
		// its eighth position contributes 0.
		for (i = 0; i < 8; i++){
			checkSum += (((siteId / multiplier) % 10) * KEY_WEIGHTS[i]) * a2;
			multiplier *= 10;
		}
		multiplier = 1;
		for (i = 8; i < 16; i++){
			checkSum += (((quantity / multiplier) % 10) * KEY_WEIGHTS[i]) * a2;
			multiplier *= 10;
		}
		checkSum += temp;
		// For a non-negative sum this keeps the result in 0..95, so it fits the two check digits.
		checkSum %= 96;
		return checkSum;
	}		
}
