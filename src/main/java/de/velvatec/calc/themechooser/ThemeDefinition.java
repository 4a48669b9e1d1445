/*
 * Plain holder for one theme: the name passed back when the theme is selected, string resource ids
 * for its title and description (ThemeArrayAdapter passes them to setText), and a thumbnail value.
 */
package de.velvatec.calc.themechooser;

public class ThemeDefinition {

	public String themeName;
	public int themeTitle;
	public int themeDescription;
	public int themeThumbnailDrawable;

	public ThemeDefinition(String themeName, int themeTitle, int themeDescription, int themeThumbnailDrawable) {
		this.themeName = themeName;
		this.themeTitle = themeTitle;
		this.themeDescription = themeDescription;
		this.themeThumbnailDrawable = themeThumbnailDrawable;
	}
	
}
