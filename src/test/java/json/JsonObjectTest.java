/*
 * Checks the JSON behaviour that game saves depend on. Text written by toString must parse back
 * into the same nested objects, arrays, numbers and lists. Putting null removes a key. A missing
 * or mistyped value either throws JsonException or gives the caller's default.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The rules of the JSON library that the save format rests on. */
public class JsonObjectTest {

    @Test
    public void savedTextReadsBackWithNestedValues() throws JsonException {
        JsonObject game = new JsonObject();
        JsonArray cards = new JsonArray();
        cards.put(2);
        JsonObject user = new JsonObject();
        user.put("username", "ann");
        user.put("cards-battle", cards);
        cards.put(0); // the array is shared, not copied, when put
        game.put("user", user);
        game.put("round-counter", 7L);
        // A Java List is written as a JSON array and is read back below with getJsonArray.
        game.put("path", Arrays.asList("Alaska", "Kamchatka"));

        JsonObject back = new JsonObject(game.toString());
        assertEquals("ann", back.getJsonObject("user").getString("username"));
        assertEquals(2, back.getJsonObject("user").getJsonArray("cards-battle").length());
        // The length of 2 and the 0 at index 1 both come from the put made after the array was
        // stored in user.
        assertEquals(0, back.getJsonObject("user").getJsonArray("cards-battle").getInt(1));
        assertEquals(7L, back.getLong("round-counter"));
        assertEquals("Kamchatka", back.getJsonArray("path").getString(1));
    }

    @Test
    public void puttingNullRemovesTheKey() throws JsonException {
        JsonObject state = new JsonObject();
        state.put("username-human-dropped", "bob");
        // The cast selects the Object overload of put, and null there deletes the key rather than
        // storing a JSON null.
        state.put("username-human-dropped", (Object) null);
        assertFalse(state.has("username-human-dropped"));
        assertEquals("", state.optString("username-human-dropped"));
    }

    @Test
    public void missingValuesThrowOrFallBack() throws JsonException {
        JsonObject json = new JsonObject("{\"a\":\"x\"}");
        // Absent objects and arrays give null; absent numbers and booleans give the default passed
        // in.
        assertNull(json.optJsonObject("b"));
        assertNull(json.optJsonArray("b"));
        assertEquals(5, json.optInt("b", 5));
        assertTrue(json.optBoolean("b", true));
        try {
            // getInt on the string "x" must throw rather than fall back to zero.
            json.getInt("a");
            fail("a string is no int");
        } catch (JsonException expected) {
        }
        try {
            new JsonArray("{not json");
            fail("malformed text");
        } catch (JsonException expected) {
        }
    }
}
