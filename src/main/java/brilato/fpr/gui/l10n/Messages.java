/*
 * Holds localized texts filled in by translation injection, including the font name used to build
 * the grid fonts.
 */
package brilato.fpr.gui.l10n;

public class Messages {

	public String preferences_wizard_page_title, preferences_wizard_page_description, name, id, Generate, font,
			configure_fpr, configure_fpr_description, random_fpr_function, complete_fpr_function, aggregate_fpr_function,
			button_ok, button_cancel, button_restore, button_apply, preferences_x_flush_fail, preferences_x_clear_fail;

}
