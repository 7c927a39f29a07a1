package com.ixnora.util;

/*
 * Constants shared by the ixnora tools.
 */
public class Constants {

	public enum LookAndFeel { BLACK, WHITE }
}
