package com.ixnora.util;

/*
 * Base class of the ixnora utility libraries.
 */
public class Utilities {
}
