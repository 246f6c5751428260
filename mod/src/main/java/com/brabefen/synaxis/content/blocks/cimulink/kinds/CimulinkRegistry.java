/*
 * Declares an empty public class in the kinds package, with no declared members.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds;

public class CimulinkRegistry {

}
