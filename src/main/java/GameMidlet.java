import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The MIDlet the phone starts: resources, texts, the record store and the highscores
 */
public class GameMidlet extends MIDlet {
	public GameView view;
	public boolean soundEnabled, musicEnabled, vibrationEnabled, lightEnabled;

	/*
	 * Highscores, best first
	 */
	static final int MAX_SCORES = 5;
	public int scoreCount;
	public String[] scoreNames = new String[MAX_SCORES];
	public int[] scoreValues = new int[MAX_SCORES];

	static Random rnd = new Random();
	Hashtable texts;

	protected void startApp() {
		// After pauseApp the running view is kept; hideNotify and showNotify pause and resume it.
		if (view != null) return;
		try {
			// Nothing is assigned here, but the next lines use view, so it has to be set by the
			// time this returns.
			new GameView(this);
		} catch (IOException e) {
			// A missing resource ends the MIDlet at once instead of starting it half loaded.
			notifyDestroyed();
			return;
		}
		// Scores and options are loaded before the first state change, so the first screen already
		// has them.
		loadScores();
		view.loadOptions();
		view.changeState(7);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Options are written on every exit; scores were written by submitScore when they changed.
		if (view != null) view.saveOptions();
		notifyDestroyed();
	}

	/*
	 * The bytes of a resource of the suite, null when there is none
	 */
	public static byte[] readResource(String name) {
		InputStream in = GameMidlet.class.getResourceAsStream(name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// The loop stops at -1, the end of the stream, and would also stop on a read of 0
			// bytes.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static String resourceName(int n, String ext) {
		// For example, resourceName(3, "bin") gives "/3.bin".
		return new StringBuffer().append('/').append(n).append('.').append(ext).toString();
	}

	/*
	 * Raw resource n (the sine table, the level scripts), null when absent
	 */
	public static byte[] loadResource(int n) {
		return readResource(resourceName(n, "bin"));
	}

	public static int random(int n) {
		// n must be positive; random(8) yields 0 to 7.
		return rnd.nextInt(n);
	}

	/*
	 * The sounds of the suite are WAV files: soundMimeTypes[4 - 3]
	 */
	public int soundFormat() {
		return 4;
	}

	/*
	 * The game's texts come from /text.txt, one "id=text" a line; "\n" in a text is a line break.
	 */
	public String getText(int id) {
		// The file is read once, on first use. Without /text.txt the table stays empty and every
		// id gives null.
		if (texts == null) {
			texts = new Hashtable();
			try {
				String all = new String(readResource("/text.txt"), "UTF-8");
				int pos = 0;
				while (pos < all.length()) {
					int end = all.indexOf('\n', pos);
					if (end == -1) end = all.length();
					String line = all.substring(pos, end);
					pos = end + 1;
					int eq = line.indexOf('=');
					// Lines without '=', or starting with it, are skipped. An id that is not a
					// number ends the reading there, because the exception is caught outside the
					// loop; the lines read so far are kept.
					if (eq > 0) {
						texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), unescape(line.substring(eq + 1)));
					}
				}
			} catch (Exception e) {}
		}
		return (String) texts.get(new Integer(id));
	}

	static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash not followed by n stays as it is. Carriage returns are dropped, so files
			// with CRLF line ends read the same.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				b.append('\n');
				i++;
			} else if (c != '\r') {
				b.append(c);
			}
		}
		return b.toString();
	}

	/*
	 * One string per name in the record store, null when never written
	 */
	public String readRecord(String name) {
		try {
			// create is false, so a store that was never written throws and gives null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is ever used.
				if (rs.getNumRecords() == 0) return null;
				byte[] b = rs.getRecord(1);
				// An empty record reads back as "".
				return b == null ? "" : new String(b, "UTF-8");
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void writeRecord(String name, String value, boolean create) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, create);
			byte[] b = value.getBytes("UTF-8");
			// The first write adds record 1 and later writes overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	/*
	 * Puts the score into the table when it is high enough and returns the next state: 3 shows
	 * the highscores, 1 the main menu.
	 */
	public int submitScore(int score) {
		// i ends at the slot for the score, below every equal score, so an earlier equal score
		// keeps its place. For 500 400 300 200 100, a score of 250 gives i = 3.
		int i = scoreCount;
		while (i > 0 && scoreValues[i - 1] < score) i--;
		// This happens only when the table is full and the score is no better than its last row.
		if (i >= MAX_SCORES) return 1;

		// A full table loses its last row; otherwise every row from i down moves one place.
		int last = scoreCount < MAX_SCORES ? scoreCount : MAX_SCORES - 1;
		for (int k = last; k > i; k--) {
			scoreNames[k] = scoreNames[k - 1];
			scoreValues[k] = scoreValues[k - 1];
		}
		// there is no name entry, so a row is named by the date the game ended
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Month and day are padded to two digits, giving a name of the form yyyy-mm-dd.
		scoreNames[i] = new StringBuffer().append(c.get(Calendar.YEAR)).append(month < 10 ? "-0" : "-").append(month)
				.append(day < 10 ? "-0" : "-").append(day).toString();
		scoreValues[i] = score;
		if (scoreCount < MAX_SCORES) scoreCount++;

		// The whole table is rewritten every time.
		StringBuffer b = new StringBuffer();
		for (int k = 0; k < scoreCount; k++) {
			b.append(scoreValues[k]).append(' ').append(scoreNames[k]).append('\n');
		}
		writeRecord("scores", b.toString(), true);
		return 3;
	}

	/*
	 * The "scores" record holds one "value name" a line
	 */
	void loadScores() {
		String s = readRecord("scores");
		scoreCount = 0;
		if (s == null) return;
		int pos = 0;
		// Lines with no space before their end, or beginning with a space, are skipped and use up
		// no row.
		while (scoreCount < MAX_SCORES && pos < s.length()) {
			int end = s.indexOf('\n', pos);
			if (end == -1) end = s.length();
			int sp = s.indexOf(' ', pos);
			if (sp > pos && sp < end) {
				scoreValues[scoreCount] = Integer.parseInt(s.substring(pos, sp));
				scoreNames[scoreCount] = s.substring(sp + 1, end);
				scoreCount++;
			}
			pos = end + 1;
		}
	}
}
