/*
 * A two-byte config makes the definition loader fail with a NullPointerException, which
 * WrappedException carries with both nested calls' contexts in order. Span.formatStackTrace then
 * joins the context, a frame and the cause with " | ".
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ErrorTest {

	@Test
	void nestedCallsChainTheirContextBeforeTheCause() throws Exception {
		WrappedException e = assertThrows(WrappedException.class,
				() -> SoundThread.loadDefinitions(new byte[] { 0, 0 }, true, -716));
		assertEquals("oa.B(14894) c.E({...},true,-716)", e.context);
		assertInstanceOf(NullPointerException.class, e.cause);
		String trace = Span.formatStackTrace(e, (byte) 46);
		assertTrue(trace.startsWith("oa.B(14894) c.E({...},true,-716) | Span.incCursor:"), trace);
		assertTrue(trace.contains(" | java.lang.NullPointerException"), trace);
	}
}
