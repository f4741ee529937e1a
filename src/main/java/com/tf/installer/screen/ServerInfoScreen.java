/*
 * Installer wizard screen that asks for one line of server input and writes it to a file in the
 * installation directory. setInstallerContext loads the localized texts and the file name from
 * TFO_SERVER_INFO. createComponent reads those texts when it builds the form, so they appear only
 * if the context is set first. next() refuses empty input; otherwise it writes the trimmed text,
 * registers the file for removal on uninstall, and reports any I/O failure together with the
 * destination path.
 */
package com.tf.installer.screen;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.runtime.util.IconHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ServerInfoScreen extends AbstractInstallerScreen {
	private JTextField serverField;
	/**
	 * These defaults are replaced by localized messages in setInstallerContext.
	 */
	private String description = "";
	private String inputLabelText = "Input:";
    private String titleText = "User information";
    private String subTitleText = "Please enter your information below.";
    private String emptyFieldMessage = "Please enter the field.";
	private String errorMessage = "An error occurred while trying to create a file in the destination directory:";
	/**
	 * Set in saveServerInfo before the write and read again after a failure to show the path.
	 */
	private File installDir;
    private String infoFileName;
    
	public JComponent createComponent() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel centerPanel = new JPanel();
		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new BorderLayout());
		JLabel imageLabel = new JLabel(getImage());
		imagePanel.add(imageLabel, BorderLayout.CENTER);
	    
		serverField = new JTextField();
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
	    // The description appears as read-only text in an editor pane matched to the panel
	    // background.
	    JEditorPane editorPane = new JEditorPane();
	    editorPane.setBackground(panel.getBackground());
	    editorPane.setText(description);
	    editorPane.setEditable(false);
	    centerPanel.add(editorPane, gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(" "), gbc);
	    gbc.gridy++;
	    centerPanel.add(new JLabel(inputLabelText), gbc);
	    gbc.gridy++;
	    centerPanel.add(serverField, gbc);
	    panel.add(centerPanel, BorderLayout.CENTER);
	    panel.add(imagePanel, BorderLayout.WEST);

	    return panel;
	}	
	
	@Override
	public void setInstallerContext(InstallerContext ctx) {
		super.setInstallerContext(ctx);
		this.description = ctx.getMessage("ServerInfoDesc");
		this.inputLabelText = ctx.getMessage("ServerIPInput");
		this.titleText  = ctx.getMessage("WizardUserInfo");
		this.subTitleText = ctx.getMessage("UserInfoDesc");
		this.emptyFieldMessage = subTitleText;
		this.errorMessage = ctx.getMessage("ErrorCreatingTemp");
		this.infoFileName = ctx.getCompilerVariable("TFO_SERVER_INFO");
	}
 
	public String getName() {
		if (serverField != null)
			return serverField.getText().trim();
		return ""; 
	}

	public ImageIcon getImage() {
		ImageIcon icon = new ImageIcon(IconHelper.getIconUrl("wizard.png"));
		return icon;
	}

	public String getTitle() {
		return titleText;
	}
	
	public String getSubTitle() {
		return subTitleText;
	}
	
	public boolean isFillHorizontal() {
		return true;
	}
	
	public boolean isFillVertical() {
		return false;
	}
	
	public boolean next() {
		return saveServerInfo(serverField);
	}
	
	private boolean saveServerInfo (JTextField field) {
		// Whitespace-only input counts as empty and keeps the user on the screen with focus in the
		// field.
		if (field.getText().trim().length() == 0) {
			Util.showMessage(emptyFieldMessage, JOptionPane.WARNING_MESSAGE);
			field.requestFocus();
			return false;
		}
		FileWriter fw = null;
		try {
			installDir = getInstallerContext().getInstallationDirectory();					
			// The mkdirs result is not checked; a failure surfaces as an IOException from
			// FileWriter.
			if (!installDir.exists()) {						
				installDir.mkdirs();						
			}					
			File tempFile = new File(installDir,infoFileName);
			fw = new FileWriter(tempFile);
			fw.write(field.getText().trim());
			fw.flush();
			// Registered only after a successful write, so the uninstaller removes the file.
			getInstallerContext().registerUninstallFile(tempFile);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and failure paths; errors while closing are ignored.
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e){
				}
			}
		}
		// Reached only after an IOException, since the success path returns inside the try.
		Util.showMessage(errorMessage+"\n"+installDir.getAbsolutePath(), JOptionPane.WARNING_MESSAGE);
		return false;
	}
}
