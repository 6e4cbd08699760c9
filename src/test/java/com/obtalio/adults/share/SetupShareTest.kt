package com.obtalio.adults.share

import org.junit.Assert.assertEquals
import org.junit.Test

/** Setup files: what an import refuses. */
class SetupShareTest {

    @Test
    fun importRefusesWhatIsNotAReadableSetup() {
        fun error(text: String) = (SetupFiles.decode(text, SELF) as SetupRead.Failed).error
        assertEquals(SetupFileError.NOT_JSON, error("not json {"))
        assertEquals(SetupFileError.NOT_A_SETUP, error("""{"format":"other-app-backup","apps":[]}"""))
        assertEquals(SetupFileError.NEWER_VERSION, error("""{"format":"obtalio-adults-setup","version":2}"""))
        // Its one app is this app itself, which a setup may not rule.
        assertEquals(
            SetupFileError.EMPTY,
            error("""{"format":"obtalio-adults-setup","version":1,"apps":[{"package":"$SELF","kind":"block"}]}"""),
        )
    }

    private companion object {
        const val SELF = "com.obtalio.adults"
    }
}
