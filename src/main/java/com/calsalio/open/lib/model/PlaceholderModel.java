/*
 * Empty class with no fields or methods; an instance carries no data.
 */
package com.calsalio.open.lib.model;

public class PlaceholderModel {
}
