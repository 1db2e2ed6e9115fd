package com.torsarix.vmnac.exceptions;

/**
 * Thrown when the device refuses to store the certificates of a network, as it does while its credential storage is locked.
 */
public class KeyStoreLockedException extends Exception {
}
