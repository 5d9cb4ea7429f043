/*
 * Empty checked exception thrown when a biometric result carries no Cipher.
 */
package app.wallet;

public final class BiometricException extends Exception {
}
