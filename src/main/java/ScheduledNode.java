/**
 * A mixer node that runs after a delay in samples; nextDelay gives the next one, negative ends it.
 */
abstract class ScheduledNode extends LinkedNode {
	int delay;

	abstract int nextDelay(SoundBuffer2 owner);

	abstract void finish();
}
