/*
 * Runs a 7x7 sliding-color puzzle in a Swing window. The board holds 48 colored tiles, eight each
 * of six colors, plus one blank tile painted in the board's own background color. The New Game
 * button builds and shuffles the board through getColors. Arrow keys reach one shared key listener
 * that slides a neighbor into the blank and counts moves, and after each key wereDone checks
 * whether every color has gathered into one connected group. The fields gameIsHappening, turns and
 * tiles are shared by all of these. tiles exists only after newGame, and gameIsHappening, which
 * only newGame sets true, keeps keys and resets away from the board before then.
 */
package peltazo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Frame extends JFrame {

	private JPanel topPanel;
	private JPanel gameBoard;
	private JButton newGameButton;
	private JLabel turnsLabel;

	private GridLayout grid;

	/**
	 * Indexed [x][y] with x as column and y as row, matching the row-by-row order in which newGame
	 * adds tiles to the GridLayout.
	 */
	private JPanel[][] tiles;

	public Frame() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			//Ok
		}

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		newGameButton = new JButton("New Game");
		newGameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// While a game runs, the button reads Reset and, after confirmation, only
				// reshuffles the existing tiles; otherwise it builds a fresh board.
				if (gameIsHappening) {
					int option = JOptionPane.showConfirmDialog(null, "Are you sure you want to reset?",
										   "Reset?", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
					if (option == JOptionPane.YES_OPTION) {
						done(true);
					}
				} else {
					newGame();
				}
			}
		});
		addkl(newGameButton);
		topPanel.add(newGameButton, BorderLayout.PAGE_START);

		turnsLabel = new JLabel("Moves: 0");
		addkl(turnsLabel);
		topPanel.add(turnsLabel, BorderLayout.SOUTH);

		// The gameboard is 7x7
		grid = new GridLayout(7, 7);
		gameBoard = new JPanel();
		// Seven 32-pixel tiles make 224 pixels per side, plus 20.
		gameBoard.setPreferredSize(new Dimension(224 + 20, 224 + 20));

		gameBoard.setLayout(grid);
		addkl(gameBoard);
		topPanel.add(gameBoard, BorderLayout.CENTER);

		add(topPanel);
		addkl(this);
		
		setTitle("KolorShifter, or, Organize Game...");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(false);
		pack();
	}

	public static void main(String[] args) {
		Frame fr = new Frame();
		fr.setVisible(true);
	}

	private void newGame() {
		LinkedList<Color> cols = getColors();

		tiles = new JPanel[7][7];
		// Clears panels from any earlier board before the 49 new ones are added.
		gameBoard.removeAll();

		// The gameboard is 7x7
		for (int y = 0; y < tiles.length; y++) {
			for (int x = 0; x < tiles[y].length; x++) {
				tiles[x][y] = new JPanel();
				tiles[x][y].setPreferredSize(new Dimension(32, 32));
				// The queue holds exactly 49 shuffled colors, one per tile, so exactly one tile
				// receives the blank color.
				tiles[x][y].setBackground(cols.poll());
				tiles[x][y].addMouseListener(new MouseListener() {
					@Override
					public void mouseEntered(MouseEvent event) {
					}

					@Override
					public void mouseExited(MouseEvent event) {
					}

					@Override
					public void mousePressed(MouseEvent event) {
					}

					@Override
					public void mouseReleased(MouseEvent event) {
					}

					@Override
					public void mouseClicked(MouseEvent event) {
					}
				});

				gameBoard.add(tiles[x][y]);
			}
		}

		// Clean up
		newGameButton.setText("Reset");
		turns = 0;
		turnsLabel.setText("Moves: 0");

		gameIsHappening = true;
	}

	private void done(boolean fromReset) {
		if (fromReset) {
			// Recolors the same 49 panels with a fresh shuffle instead of rebuilding them;
			// gameIsHappening stays true, so play continues.
			LinkedList<Color> cq = getColors();

			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 7; j++) {
					tiles[i][j].setBackground(cq.poll());
				}
			}
			turns = 0;
			turnsLabel.setText("Moves: 0");
			return;
		}

		// Won: the board stays as it stands, and keys move nothing until New Game.
		gameIsHappening = false;
		newGameButton.setText("New Game");
		JOptionPane.showMessageDialog(null, "Organized in " + turns + " moves!", "You won!", JOptionPane.INFORMATION_MESSAGE);
	}

	private LinkedList<Color> getColors() {
		Vector<Color> colors = new Vector<Color>();
		Color[] main = new Color[]{Color.black, Color.blue, Color.magenta, Color.green, Color.red, Color.yellow};

		for (Color c : main) {
			for (int k = 0; k < 8; k++) {
				colors.add(c);
			}
		}

		// The 49th entry is the blank, which the rest of the code recognizes only by matching the
		// board's background.
		colors.add(gameBoard.getBackground());

		// Now randomize colors' order.
		LinkedList<Color> q = new LinkedList<Color>();

		while (!colors.isEmpty()) {
			// Picks an index from 0 to size-1; removing the pick shrinks the pool, so each of the
			// 49 entries is taken once.
			int index = (int) Math.floor(Math.random() * colors.size());

			q.add(colors.get(index));
			colors.remove(index);
		}

		return q;
	}

	private boolean gameIsHappening = false;
	private int turns = 0;

	/**
	 * A single instance, so every component passed to addkl drives the same board and counters.
	 */
	private KeyListener kl = new KeyListener() {
		public void actUpon(int direction) {

			if (!gameIsHappening) {
				return;
			}

			// Locates the blank tile by comparing each tile's color with the board background.
			int x = 0, y = 0;

			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 7; j++) {
					if (tiles[i][j].getBackground() == gameBoard.getBackground()) {
						x = i;
						y = j;
						break;
					}
				}
			}

			// At an edge the neighbor index is -1 or 7, and the exception is thrown on the read,
			// before any color changes, so the key does nothing.
			try {
				switch (direction) {
					// Each case pulls in the neighbor on the side opposite the arrow; for example,
					// DOWN moves the tile above the blank down and the blank up, and with the
					// blank at (3,0) it reads y-1 = -1 and throws.
					case KeyEvent.VK_DOWN:
						tiles[x][y].setBackground(tiles[x][y-1].getBackground());
						tiles[x][y-1].setBackground(gameBoard.getBackground());
						break;
					case KeyEvent.VK_UP:
						tiles[x][y].setBackground(tiles[x][y+1].getBackground());
						tiles[x][y+1].setBackground(gameBoard.getBackground());
						break;
					case KeyEvent.VK_LEFT:
						tiles[x][y].setBackground(tiles[x+1][y].getBackground());
						tiles[x+1][y].setBackground(gameBoard.getBackground());
						break;
					case KeyEvent.VK_RIGHT:
						tiles[x][y].setBackground(tiles[x-1][y].getBackground());
						tiles[x-1][y].setBackground(gameBoard.getBackground());
						break;
				}
			} catch (ArrayIndexOutOfBoundsException disregard) {}

			// Only a tile that slid into the blank counts as a move.
			if (tiles[x][y].getBackground() != gameBoard.getBackground()) {
				// After a real slide the old blank position holds a color; after an edge key or a
				// non-arrow key it is still blank and turns stays unchanged.
				turnsLabel.setText("Moves: " + ++turns);
			}

			// Checked after every key, including keys that moved nothing.
			if (wereDone()) {
				done(false);
			}
		}

		@Override
		public void keyPressed(KeyEvent evt) {
			actUpon(evt.getKeyCode());
		}

		@Override
		public void keyReleased(KeyEvent evt) {}

		@Override
		public void keyTyped(KeyEvent evt) {}
	};

	/**
	 * Each color's 8 tiles must form one group, joined through up, down, left or right neighbors.
	 */
	private boolean wereDone() {
		for (Color col : new Color[]{Color.black, Color.blue, Color.magenta, Color.green, Color.red, Color.yellow}) {
			// Spread from the first tile of this color, counting the tiles it reaches.
			boolean[][] reached = new boolean[7][7];
			LinkedList<int[]> next = new LinkedList<int[]>();
			// Cell i maps to x = i % 7, y = i / 7, so i = 10 gives (3,1); the loop stops at the
			// first tile of this color.
			for (int i = 0; i < 49 && next.isEmpty(); i++) {
				if (col.equals(tiles[i % 7][i / 7].getBackground())) {
					next.add(new int[]{i % 7, i / 7});
				}
			}
			int group = 0;
			while (!next.isEmpty()) {
				int[] t = next.poll();
				int x = t[0], y = t[1];
				// Neighbors are queued without bounds checks, so out-of-range, already reached and
				// other-colored cells are dropped here.
				if (x < 0 || y < 0 || x > 6 || y > 6 || reached[x][y] || !col.equals(tiles[x][y].getBackground())) {
					continue;
				}
				reached[x][y] = true;
				group++;
				next.add(new int[]{x + 1, y});
				next.add(new int[]{x - 1, y});
				next.add(new int[]{x, y + 1});
				next.add(new int[]{x, y - 1});
			}
			// For example, a color split into groups of 5 and 3 reaches only 5 from its first tile
			// and fails.
			if (group < 8) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Key events go to whichever component has focus, so the same listener is attached to the
	 * button, label, board and frame.
	 */
	private void addkl(Component cmp) {
		cmp.addKeyListener(kl);
	}
}
