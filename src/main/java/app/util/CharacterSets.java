/*
 * Shared static strings of letters, digits and symbols. The symbols string repeats the ten digits
 * before its punctuation.
 */
package app.util;

public class CharacterSets {
	public static String lowerCaseLetters = "abcdefghijklmnopqrstuvwxyz";

	public static String upperCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String digits = "1234567890";
	public static String symbols = "1234567890@#$%&*()_-.';!?,";
}
