/*
 * Exercises AppLockManager against a real AppLockStore on the Robolectric application context.
 * Both tests clear the store first, so a PIN saved by one test cannot lock the next. A restart is
 * modelled by building a second manager on the same store: its refresh reads the stored PIN and
 * starts locked. The manager's operations are suspend calls, so each test body runs in
 * runBlocking.
 */
package com.telvania.chat.security

import com.telvania.chat.data.local.AppLockStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLockManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One store backs every manager in a test, which is what lets a new manager see the PIN an
     * earlier one saved.
     */
    private val store = AppLockStore(context)

    /**
     * Runs before each test, so every test starts with no PIN set.
     */
    @Before
    fun clearStoredPin() = runBlocking { store.clear() }

    @Test
    fun aStoredPinLocksTheNextStartUntilTheRightPinIsEntered() = runBlocking {
        val manager = AppLockManager(context, store)
        // With nothing stored, refresh leaves the app unlocked even though lockImmediately is
        // false.
        manager.refresh(lockImmediately = false)
        assertFalse(manager.state.value.isLocked)
        // A letter makes the PIN invalid even when both entries agree.
        assertEquals(PinOperationResult.INVALID_PIN, manager.enablePin("12a456", "12a456"))
        assertEquals(PinOperationResult.PIN_MISMATCH, manager.enablePin("123456", "654321"))
        assertEquals(PinOperationResult.SUCCESS, manager.enablePin("123456", "123456"))
        // Once a PIN exists, enablePin refuses another one; changing it goes through changePin.
        assertEquals(PinOperationResult.PIN_ALREADY_SET, manager.enablePin("111111", "111111"))
        // Biometrics stay switched on in the store, but the keystore can't confirm a key here.
        store.setBiometricEnabled(true)

        val restarted = AppLockManager(context, store)
        restarted.refresh(lockImmediately = false)
        // The new manager starts locked although lockImmediately is false, because the store holds
        // a PIN.
        assertTrue(restarted.state.value.isLocked)
        // The store's biometric flag alone does not make biometrics usable.
        assertFalse(restarted.state.value.biometricUsable)
        assertFalse(restarted.unlockWithPin("654321"))
        // A wrong PIN returns false and leaves the lock in place.
        assertTrue(restarted.state.value.isLocked)
        assertTrue(restarted.unlockWithPin("123456"))
        assertFalse(restarted.state.value.isLocked)
        // lock() locks again after a successful unlock.
        restarted.lock()
        assertTrue(restarted.state.value.isLocked)
    }

    @Test
    fun changingOrRemovingThePinNeedsTheCurrentOne() = runBlocking {
        val manager = AppLockManager(context, store)
        manager.refresh(lockImmediately = false)
        manager.enablePin("123456", "123456")
        // Both operations check the current PIN first and refuse a wrong one.
        assertEquals(PinOperationResult.INCORRECT_CURRENT_PIN, manager.changePin("000000", "222222", "222222"))
        assertEquals(PinOperationResult.INCORRECT_CURRENT_PIN, manager.disablePin("000000"))
        assertEquals(PinOperationResult.SUCCESS, manager.changePin("123456", "222222", "222222"))
        manager.lock()
        // After the change only the new PIN unlocks.
        assertFalse(manager.unlockWithPin("123456"))
        assertTrue(manager.unlockWithPin("222222"))

        assertEquals(PinOperationResult.SUCCESS, manager.disablePin("222222"))
        manager.lock()
        // With the PIN disabled, lock() has nothing to lock.
        assertFalse(manager.state.value.isLocked)
    }
}
