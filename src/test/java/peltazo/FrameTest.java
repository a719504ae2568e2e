package peltazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives a real, shown game window through its own button and key listeners.
 */
public class FrameTest {

	private static final int YES = 0, NO = 1;
	private static final Color[] COLORS = {Color.black, Color.blue, Color.magenta, Color.green, Color.red, Color.yellow};

	private Frame frame;
	private JButton button;
	private JLabel label;
	private JPanel board;

	@Before
	public void start() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new Frame();
			frame.setVisible(true);
		});
		button = all(frame, JButton.class).get(0);
		label = all(frame, JLabel.class).get(0);
		for (JPanel panel : all(frame, JPanel.class)) {
			if (panel.getLayout() instanceof GridLayout) {
				board = panel;
			}
		}
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void startShowsButtonLabelAndEmptyBoard() {
		assertEquals("New Game", button.getText());
		assertEquals("Moves: 0", label.getText());
		assertTrue("the label gets room on screen", label.isShowing() && label.getWidth() > 0);
		assertEquals(0, board.getComponentCount());
	}

	@Test
	public void newGameDealsEightOfEachColorAndOneBlank() throws Exception {
		newGame();
		assertDealt();
		assertEquals("Reset", button.getText());
	}

	@Test
	public void arrowSlidesNeighborIntoBlankButNotPastAnEdgeOrBeforeAGame() throws Exception {
		press(KeyEvent.VK_LEFT);
		assertEquals(0, board.getComponentCount());

		newGame();
		Color[] colors = colors();
		colors[Arrays.asList(colors).indexOf(board.getBackground())] = colors[0];
		colors[0] = board.getBackground();
		deal(colors);
		press(KeyEvent.VK_LEFT);
		colors[0] = colors[1];
		colors[1] = board.getBackground();
		assertArrayEquals(colors, colors());
		assertEquals("Moves: 1", label.getText());

		// The blank now stands in the top row: nothing lies above it to slide down.
		press(KeyEvent.VK_DOWN);
		assertArrayEquals(colors, colors());
		assertEquals("Moves: 1", label.getText());
	}

	@Test
	public void resetAsksFirstAndShufflesOnlyOnYes() throws Exception {
		newGame();
		// Wherever the blank stands, at least one of these slides a tile.
		press(KeyEvent.VK_RIGHT);
		press(KeyEvent.VK_LEFT);
		String moves = label.getText();
		assertNotEquals("Moves: 0", moves);
		Color[] dealt = colors();
		List<Component> tiles = Arrays.asList(board.getComponents());

		assertEquals("Are you sure you want to reset?", click(NO));
		assertArrayEquals(dealt, colors());
		assertEquals(moves, label.getText());

		assertEquals("Are you sure you want to reset?", click(YES));
		assertEquals(tiles, Arrays.asList(board.getComponents()));
		assertDealt();
		assertFalse(Arrays.equals(dealt, colors()));
		assertEquals("Reset", button.getText());
		assertEquals("Moves: 0", label.getText());
	}

	@Test
	public void gameIsWonOnTheMoveThatGroupsEveryColorAndANewOneFollows() throws Exception {
		newGame();
		// Colors in row order, 8 each, with the blank at cell 7 (row 1, column 0).
		Color[] colors = new Color[49];
		for (int i = 0; i < 49; i++) {
			colors[i] = i == 7 ? board.getBackground() : COLORS[(i < 7 ? i : i - 1) / 8];
		}
		// Black and yellow, each split in two groups of touching tiles, don't stand together.
		Color[] split = colors.clone();
		split[5] = split[6] = Color.yellow;
		split[46] = split[47] = Color.black;
		deal(split);
		assertNull(press(KeyEvent.VK_RIGHT));
		deal(colors);

		// Blue from cell 14 slides up to cell 7, where it touches other blue only across a corner.
		assertNull(press(KeyEvent.VK_UP));
		assertEquals("Reset", button.getText());

		assertEquals("Organized in 2 moves!", press(KeyEvent.VK_DOWN));
		assertArrayEquals(colors, colors());
		assertEquals("New Game", button.getText());
		press(KeyEvent.VK_UP);
		assertArrayEquals(colors, colors());

		newGame();
		assertDealt();
		assertEquals("Moves: 0", label.getText());
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		Process game = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), Closer.class.getName())
				.inheritIO().start();
		try {
			assertTrue("the program still runs after its window was closed", game.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, game.exitValue());
		} finally {
			game.destroyForcibly();
		}
	}

	/** Starts the game as a player does, then closes its window. */
	public static class Closer {
		public static void main(String[] args) throws Exception {
			Frame.main(args);
			SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Frame shown : Frame.getFrames()) {
					shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
				}
			});
		}
	}

	private void newGame() throws Exception {
		assertNull("New Game asks nothing", click(NO));
	}

	private void deal(Color[] colors) {
		for (int i = 0; i < colors.length; i++) {
			board.getComponent(i).setBackground(colors[i]);
		}
	}

	private Color[] colors() {
		Component[] tiles = board.getComponents();
		Color[] colors = new Color[tiles.length];
		for (int i = 0; i < tiles.length; i++) {
			colors[i] = tiles[i].getBackground();
		}
		return colors;
	}

	/** The board holds 49 tiles: 8 of each color and one blank. */
	private void assertDealt() {
		List<Color> colors = Arrays.asList(colors());
		for (Color color : COLORS) {
			assertEquals(8, Collections.frequency(colors, color));
		}
		assertEquals(49, colors.size());
		assertTrue(colors.contains(board.getBackground()));
	}

	/** Hands a key to the listener that addkl gave the button; returns the message of a dialog it shows, once answered. */
	private String press(int key) throws Exception {
		return answering(YES, () -> {
			for (KeyListener listener : button.getKeyListeners()) {
				listener.keyPressed(new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	/** Presses the New Game / Reset button; returns the message of a dialog it shows, answered as given. */
	private String click(int answer) throws Exception {
		return answering(answer, button::doClick);
	}

	/**
	 * Runs the action on the event thread while another thread answers a dialog it shows with its button
	 * at the given index. Returns that dialog's message, or null when none showed.
	 */
	private String answering(int answer, Runnable action) throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		Thread answerer = new Thread(() -> {
			try {
				while (message.get() == null) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							message.set(String.valueOf(all(window, JOptionPane.class).get(0).getMessage()));
							SwingUtilities.invokeLater(all(window, JButton.class).get(answer)::doClick);
						}
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException stop) {
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		SwingUtilities.invokeAndWait(action);
		answerer.interrupt();
		answerer.join();
		return message.get();
	}

	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}
}
