/*
 * Data of one footer row of the contact list (below the friends). The friend-count footer takes its
 * number from the adapter's rows, so the base value carries nothing itself.
 */
package com.selsatec.chat.logic.contact.model;

public class FooterItemValue
{
}
