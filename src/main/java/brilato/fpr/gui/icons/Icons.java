package brilato.fpr.gui.icons;

/**
 * Icon resource paths filled by translation injection; dice is the generate button image
 * and modify_preferences the preferences dialog's title image.
 */
public class Icons {
	public String dice, modify_preferences;
}
