import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.Assert;

/**
 * Play-screen helpers for the tests of talks, menus and payments: starting a new game by touch,
 * reading a talk through, the hero's place, and reads of the game's private state.
 */
final class Peek {

	/** From the launch to the play screen of a new game, answering the sound question yes or no. */
	static void newGame(boolean sound) {
		Phone.waitFor("copyright page", () -> Phone.at(1));
		Phone.press(12);
		Phone.waitFor("sound question", () -> Phone.at(2));
		Phone.press(sound ? 12 : 13);
		Phone.toStory();
		Phone.press(12);
		Phone.waitFor("play screen", () -> GameController.state == 3 && GameMode.fadeStep < 45);
	}

	static int hx() {
		return World.scene.getX(World.playerLayer, World.playerIndex);
	}

	static int hy() {
		return World.scene.getY(World.playerLayer, World.playerIndex);
	}

	/** Walks with key until the hero faces the NPC at layer-0 index npc. */
	static void walkTo(int key, int npc) {
		Phone.hold(key, "facing NPC " + npc, () -> GameState.talkIndex == npc);
	}

	/** Fire turns the pages of the talk on show until it ends. */
	static void readTalk() {
		Phone.waitFor("talk shown", () -> GameMode.blocked);
		for (int i = 0; i < 20 && GameMode.blocked; i++) {
			Phone.press(4);
		}
		Assert.assertFalse("talk read through", GameMode.blocked);
	}

	/** True while the talk box shows the first text row of the /talk.str entry name. */
	static boolean shows(String name) {
		Object text = get(get(GameController2.engine, "talkBox"), "text");
		return GameMode.blocked && text != null && text == row(name, 1);
	}

	/** Row n after the "@name" row of /talk.str, as GameMode holds it. */
	static short[] row(String name, int n) {
		Integer at = (Integer) ((Hashtable<?, ?>) get(GameController2.engine, "names")).get(name);
		Assert.assertNotNull("talk " + name, at);
		return ((short[][]) get(GameController2.engine, "rows"))[at.intValue() + n];
	}

	/** The text of the item message GameMode shows, or null. */
	static Object message() {
		Object box = get(GameController2.engine, "messageBox");
		return (Integer) get(GameController2.engine, "messageSlot") >= 0 ? get(box, "text") : null;
	}

	/** A field of the object, or a static field when target is a Class. */
	static Object get(Object target, String name) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** GameController2's static of that name (many of its screen fields are private). */
	static Object screen(String name) {
		return get(GameController2.class, name);
	}

	/** The running GameController2. */
	static GameController2 play() {
		return (GameController2) get(get(Phone.canvas, "scene"), "gameScreen");
	}

	/** Calls GameController2's static method of that name without arguments. */
	static Object call(String name) {
		try {
			Method m = GameController2.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
