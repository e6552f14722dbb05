package net.pelvera.commons;

/**
 * Reordering these constants changes the value ordinal() returns for each.
 */
public enum EventType
{
	INTENT_EVENT,
	KEYBOARD_EVENT,
	CLIPBOARD_EVENT;
}
