/*
 * Mutable holder for four public text fields, each starting as an empty string.
 */
package net.garrafen.qube.chat;

public class SubjectText {

	public String title			= "";
	public String description	= "";
	public String code			= "";
	public String hint			= "";
}
