/*
 * Data shown by one fixed header row of the contact list (above the friends). The plain rows (add
 * friend, my groups) carry nothing beyond their layout; subclasses add what a row displays.
 */
package com.selsatec.chat.logic.contact.model;

public class HeaderItemValue
{
}
