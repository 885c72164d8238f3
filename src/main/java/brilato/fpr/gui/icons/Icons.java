package brilato.fpr.gui.icons;

/**
 * Icon resource paths filled by translation injection; dice is the generate button image.
 */
public class Icons {
	public String dice;
}
