package com.telvania.chat.security

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the app lock: the PIN's form, its verifier, and the lock state's transitions. */
class AppLockRulesTest {
    @Test
    fun onlySixAsciiDigitsMakeAPin() {
        assertTrue(PinRules.isValid("012345"))
        listOf("12345", "1234567", "12a456", "１２３４５６", "12 456", "").forEach { assertFalse(it, PinRules.isValid(it)) }
    }

    @Test
    fun theVerifierMatchesOnlyTheSamePinAndSalt() {
        val salt = PinHasher.newSalt()
        val verifier = PinHasher.derive("246810", salt, 1_000)
        assertEquals(32, verifier.size)
        assertTrue(MessageDigest.isEqual(verifier, PinHasher.derive("246810", salt.copyOf(), 1_000)))
        assertFalse(MessageDigest.isEqual(verifier, PinHasher.derive("246811", salt, 1_000)))
        assertFalse(MessageDigest.isEqual(verifier, PinHasher.derive("246810", PinHasher.newSalt(), 1_000)))
        assertFalse(MessageDigest.isEqual(verifier, PinHasher.derive("246810", salt, 1_001)))
        assertEquals(IllegalArgumentException::class.java, runCatching { PinHasher.derive("24681a", salt) }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun aPinLocksEachStartAndOnlyAPinCanBeUnlocked() {
        val start = AppLockState()
        val locked = AppLockStateMachine.loaded(start, pinEnabled = true, biometricEnabled = true, biometricUsable = true, lockImmediately = false)
        assertEquals(AppLockState(isReady = true, pinEnabled = true, biometricEnabled = true, biometricUsable = true, isLocked = true), locked)
        val open = AppLockStateMachine.unlock(locked)
        assertFalse(open.isLocked)
        // A reload of a ready, unlocked app keeps it open unless it must lock now.
        assertFalse(AppLockStateMachine.loaded(open, true, true, true, lockImmediately = false).isLocked)
        assertTrue(AppLockStateMachine.loaded(open, true, true, true, lockImmediately = true).isLocked)
        assertTrue(AppLockStateMachine.lock(open).isLocked)

        // Without a PIN nothing locks, and biometrics count as off.
        val noPin = AppLockStateMachine.loaded(start, pinEnabled = false, biometricEnabled = true, biometricUsable = true, lockImmediately = true)
        assertEquals(AppLockState(isReady = true, isLocked = false), noPin)
        assertEquals(noPin, AppLockStateMachine.lock(noPin))
        assertTrue(AppLockStateMachine.unlock(start).isLocked)

        // Saving a PIN opens the app; biometrics stay usable only if they were.
        assertEquals(AppLockState(true, true, true, false, false), AppLockStateMachine.pinSaved(noPin, biometricEnabled = true))
        assertEquals(AppLockState(isReady = true, isLocked = false), AppLockStateMachine.cleared())
    }
}
