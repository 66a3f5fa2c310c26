package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The finishing deadline read back from a serialized pairing invitation: createdAt + 2 h. */
public class AppStateTest {

    private static byte[] invitation(int version, long createdAt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(version);
        out.writeByte(1);
        out.writeLong(0x1234L);
        out.writeLong(0x5678L);
        out.writeLong(9_000_000L);
        out.writeLong(createdAt);
        out.writeByte(1);
        return bytes.toByteArray();
    }

    @Test
    public void timestampOfVersion2InvitationsOnly() throws IOException {
        assertEquals(1_700_007_200_123L, AppState.parseTimestamp(invitation(2, 1_700_000_000_123L)));
        // Older invitations carry no creation time: 0 makes the caller ask for an update.
        assertEquals(0L, AppState.parseTimestamp(invitation(1, 1_700_000_000_123L)));
        byte[] truncated = new byte[30];
        truncated[0] = 2;
        assertEquals(0L, AppState.parseTimestamp(truncated));
    }
}
