// Stand-in for the maker's helper library com.dallavan.core (not to be had here): only a field type.
package com.dallavan.core;

public class AdHelper {
}
