/*
 * Declares no members, so only the implicit no-argument constructor exists.
 */
package shm.mobile.shmessenger;

public class IMController {
}
