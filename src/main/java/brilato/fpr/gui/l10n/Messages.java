package brilato.fpr.gui.l10n;

public class Messages {

	/**
	 * Field names are the message keys; translation injection fills each of them.
	 */
	public String preferences_wizard_page_title, preferences_wizard_page_description, name, id, Generate, font;

}
