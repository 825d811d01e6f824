/*
 * Ties the game canvas to the device screen and to two side flows: saving or submitting a player's
 * score, and showing a global top-ten table. startApp builds the canvas, runs it on its own thread
 * and opens the local record store. loadBestScore scans that store to restore the best score and
 * the last name, email and country. After a game, showEntryForm shows a form whose commands reach
 * commandAction, which routes to saveScore, submitScore or resumeGame. saveScore writes a record,
 * then either submits over HTTP or resumes. showHighscores fetches a delimited text reply, parses
 * it into rank rows and fills a form, or falls back to an error Alert.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Hero_N60 extends MIDlet implements CommandListener
{
	public MainCanvas gameCanvas;
	private Form entryForm, highscoreForm;
	private Command submitCommand, okCommand,
			retryCommand, resetCommand;
	private TextField nameField, emailField, countryField;
	// empty until a saved record fills them, as MicroEmulator's TextField.setString refuses null
	private String email = "", country = "", name = "";
	/**
	 * Set by showEntryForm and read when the submit command fires, to decide whether saveScore
	 * also sends the score to the server.
	 */
	private boolean autoSubmit;
	private RecordStore recordStore;
	private RecordEnumeration recordEnum;
	/**
	 * The score passed to showEntryForm. It is stored in the record beside the best score and is
	 * sent by both submitScore and the retry command.
	 */
	private int level;
	/**
	 * Set by loadBestScore to the level field of the last record enumerated, and returned by it;
	 * it stays 0 while the store is empty.
	 */
	public int recordId = 0;
	/**
	 * Highest score parsed from stored records; saveScore raises it to MainCanvas.maxLevel when
	 * that is larger.
	 */
	public int bestScore;
	/**
	 * Name and score pairs parsed from the server reply, one row per rank.
	 */
	private String[][] topScores;
	private String responseText;
	private Command backCommand;
	private Alert errorAlert;
	/**
	 * Digit lookup for the percent escapes in encode, indexed by a nibble from 0 to 15.
	 */
	private static final String HEX = "0123456789ABCDEF";
	

	protected void pauseApp() {}

	protected void startApp()
	{
		// a resume after pauseApp keeps the canvas, its thread and the screen shown
		if (gameCanvas != null)
			return;
		gameCanvas = new MainCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
		try
		{
			Thread gameThread = new Thread(gameCanvas);
			gameThread.start();
		}
		catch(Exception e){}
		
		try {
			// Passing true creates an empty store on first run, so loadBestScore simply finds no
			// records.
			recordStore = RecordStore.openRecordStore( "Улица", true );
			loadBestScore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
	}

	protected void destroyApp(boolean unconditional)
	{
		gameCanvas.stop();
		gameCanvas = null;
		System.out.println("Игра Destro");
	}

	public final void showEntryForm(int score, boolean autoSubmit)
	{
		try {
			level = score;
			// Commands are rebuilt on each call, so the identity checks in commandAction match
			// only the commands of the newest form.
			submitCommand = new Command("Всё", Command.ITEM, 2);
			okCommand = new Command("OK", Command.SCREEN, 1);
			retryCommand = new Command("Повторить", Command.SCREEN, 1);
			resetCommand = new Command("Сброс", Command.CANCEL, 1);

			nameField = new TextField("Твоё имя", "", 15, TextField.ANY);
			emailField = new TextField("Твой Email", "", 40, TextField.ANY);
			countryField = new TextField("Твоя страна", "", 15, TextField.ANY);

			entryForm = new Form("Лучший счёт");

			// Prefilled with the fields that loadBestScore took from the saved records.
			nameField.setString(name);
			emailField.setString(email);
			countryField.setString(country);

			entryForm.append(nameField);
			entryForm.append(emailField);
			entryForm.append(countryField);
			entryForm.addCommand(submitCommand);
			entryForm.setCommandListener(this);

			this.autoSubmit = autoSubmit;
			Display.getDisplay(this).setCurrent(entryForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showHighscores(MainCanvas canvas)
	{
		gameCanvas = canvas;
		backCommand = new Command("Назад",Command.CANCEL,1);
		errorAlert = new Alert("Ошибка соединения");
		errorAlert.setString("Не Могу извлечь данные из сервера.");
		errorAlert.setType(AlertType.ERROR);
		errorAlert.setTimeout(3000);

		highscoreForm = new Form("Лучшие!");
		// No back command yet; parseHighscores adds it once the table is built or parsing fails.
		highscoreForm.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(highscoreForm);
		fetchHighscores();
	}
	
	public final void fetchHighscores()
	{
		HttpConnection connection = null;
		InputStream is = null;
		try {
			// Eleven rows, all null at first, so parseHighscores can tell rows that were never
			// reached.
			topScores = new String[11][2];
			responseText = "";
			String serverURL = "http://www.scoreserver.example/backend/globalhighscore.asp?game=HERO&series=N60&top=10";
				
			connection = (HttpConnection) Connector.open(serverURL);
			is = connection.openInputStream();
			connection.getType();
			// getLength gives -1 when the server sends no length, which sends the read to the else
			// branch that reads to end of stream.
			int length = (int) connection.getLength();
			connection.getResponseCode();
						
			if (length > 0) {
				// read no more than the announced length, stopping early at end of stream
				int offset = 0;
				int ch;
				while (offset < length && (ch = is.read()) != -1) {
					// Each byte becomes one char, so a multi-byte UTF-8 character arrives as
					// several chars.
					responseText += (char) ch;
					offset++;
				}
			} 
			else {
				int ch;
				while ((ch = is.read()) != -1) {
					responseText += (char) ch;
				}
			}
			parseHighscores();
		} catch (Exception e) {
			// MicroEmulator shows an Alert at once and the Form set above only after this key
			// press, so the Alert waits its turn; else the empty Form would stay, without Назад
			final Display display = Display.getDisplay(this);
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(errorAlert, gameCanvas);
				}
			});
			// Clears any rows so the form is left empty behind the Alert.
			while(highscoreForm.size() > 0)
				highscoreForm.delete(highscoreForm.size()-1);
			e.printStackTrace();
		} finally {
			close(connection, is);
		}

	}

	// closes what an exchange with the score server opened; either may be null
	private static void close(HttpConnection connection, InputStream is)
	{
		try {
			if (is != null)
				is.close();
			if (connection != null)
				connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// a query value as UTF-8, each byte but letters, digits and - _ . ~ written as %XX
	private static String encode(String value) throws IOException
	{
		// For example "a b" becomes "a%20b", and "é" (UTF-8 bytes C3 A9) becomes "%C3%A9".
		byte[] bytes = value.getBytes("UTF-8");
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a signed byte into 0..255, so b >> 4 stays within HEX.
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0)
				encoded.append((char) b);
			else
				encoded.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xF));
		}
		return encoded.toString();
	}

	private void parseHighscores()
	{
		try {
			// A "~~" pair separates fields; j is 0 for a name and 1 for a score, and a separator
			// after a score moves to the next row. "Ann~~120~~Bob~~90" gives row 0 {Ann, 120} and
			// row 1 {Bob, 90}.
			int i = 0, j = 0;
			topScores[0][0] = "";
			for (int k = 0; k < responseText.length(); k++) {
				if (responseText.charAt(k) == '~'
						&& k + 1 < responseText.length()
						&& responseText.charAt(k + 1) == '~') {
					if (j == 1) {
						// At the last row, further fields are dropped instead of indexing past the
						// array.
						if (i + 1 >= topScores.length)
							break;
						i++;
						j = 0;
					} else
						j++;
					topScores[i][j] = "";
					// Skips the second tilde of the pair.
					k++;
				}else
					topScores[i][j] += responseText.charAt(k);
			}
			try {
				while(highscoreForm.size() > 0)
					highscoreForm.delete(highscoreForm.size()-1);
				highscoreForm.append("Лучшие 10\n");
				for (int p = 0; p < 10; p++) {
					// Skips unreached rows and a row opened by a trailing separator, whose name is
					// empty and whose score never began.
					if(topScores[p][0] != null && !(topScores[p][0].length() == 0 && topScores[p][1] == null))
						highscoreForm.append("" + (p + 1) + ". "
								+ topScores[p][0] + " - "
								+ topScores[p][1] + "\n");
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				highscoreForm.addCommand(backCommand);
			}
			// Added on every path, including parse failures caught below, so the form can always
			// be left.
			highscoreForm.addCommand(backCommand);
		} catch (Exception e) {
			highscoreForm.addCommand(backCommand);
		}
		
	}
	public final void resumeGame()
	{
		// Reset so that loadBestScore rescans from zero, now including the record just written.
		bestScore = 0;
		loadBestScore();
		gameCanvas.isMenuShown = true;
		gameCanvas.showResultPrompt = false;
		Display.getDisplay(this).setCurrent(gameCanvas);
	}// @ end resumeGame();

	public final void submitScore(String pname, String email, String country, int score)
	{
		HttpConnection connection = null;
		try {
			String serverURL = "http://www.scoreserver.example/backend/scoresubmission.asp?game=HERO"
					+ "&name=" + encode(pname.replace(' ', '_')) + "&score=" + score
					+ "&series=N60" + "&email=" + encode(email) + "&country="
					+ encode(country);
			connection = (HttpConnection) Connector.open(serverURL);
			// Asking for the response code sends the request. Any status counts as success here;
			// only an exception leads to the retry path.
			connection.getResponseCode();
			entryForm.removeCommand(submitCommand);
			entryForm.removeCommand(okCommand);
			entryForm.removeCommand(retryCommand);
			resumeGame();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, submit is swapped for retry and reset, and a status line is appended to
			// the form.
			entryForm.removeCommand(submitCommand);
			entryForm.removeCommand(okCommand);
			entryForm.addCommand(retryCommand);
			entryForm.addCommand(resetCommand);
			entryForm.append("Проваленое соединение\n");
		} finally {
			close(connection, null);
		}
	}

	public final void saveScore(boolean autoSubmit)
	{
		// Takes the larger of the two and stores it back; for example bestScore 40 and maxLevel 55
		// both end as 55.
		int score = bestScore > MainCanvas.maxLevel ? bestScore : (bestScore = MainCanvas.maxLevel);
		String stringScore = Integer.toString(score);

		// The text fields are joined as name::email::country:: into one string for the record.
		ScoreRecord scoreRecord = new ScoreRecord(nameField.getString() +
					"::" + emailField.getString() +
					"::" + countryField.getString() + "::", level,
					stringScore);

		try {
			byte[] data = scoreRecord.toByteArray();
			recordStore = openStore();
			recordStore.addRecord(data, 0, data.length);
			recordStore = null;
		}

		catch( RecordStoreException rse ){
			rse.printStackTrace();
		}

		catch( Exception e ) {
			e.printStackTrace();
		}

		if( autoSubmit ) {
			submitScore( nameField.getString(), emailField.getString(),
					countryField.getString(),level );
		}

		else
			resumeGame();
	}// saveScore()

	public final int loadBestScore() {

		// The player fields are refreshed from ScoreRecord after each record, so what remains
		// after the loop comes from the last record read.
		recordEnum = enumerateRecords() ;
		while( recordEnum.hasNextElement() ) {
			try {
				ScoreRecord scoreRecord =
							ScoreRecord.fromByteArray(recordEnum.nextRecord()) ;
				recordId = scoreRecord.getLevel() ;
				try {
					// A score that fails to parse resets bestScore to 0 and skips setLevelIndex
					// for that record.
					if( bestScore < Integer.parseInt(scoreRecord.getScore()) ) {
						bestScore = Integer.parseInt(scoreRecord.getScore());
						
					}
					gameCanvas.setLevelIndex(bestScore);
				}

				catch( Exception e ) {
					bestScore = 0;
				}
			
				name = ScoreRecord.getName();
				email = ScoreRecord.getEmail() ;
				country = ScoreRecord.getCountry();
			}

			catch( IOException e ) {
				e.printStackTrace() ;
			}

			catch( Exception e ) {
				e.printStackTrace() ;
			}
		}// while

		recordEnum = null ;
		return recordId ;
	}// loadBestScore()

	public final RecordEnumeration enumerateRecords()
	{
		try {
			recordStore = openStore() ;
			// Has no comparator, uses AllRecordsFilter and is kept updated, so records come in the
			// store's own order.
			recordEnum = recordStore.enumerateRecords(
						null, new AllRecordsFilter(), true) ;

			recordStore = null ;
		}

		catch( Exception exception )
		{
		}

		return recordEnum ;
	}// enumerateRecords()

	public final RecordStore openStore()
	{
		try {
			// If the open fails, whatever recordStore already held is returned.
			recordStore = RecordStore.openRecordStore( "Улица", true ) ;
		}

		catch( RecordStoreException rse ) {
			rse.printStackTrace() ;
		}

		return recordStore ;
	}// openStore()

	public void commandAction(Command command, Displayable displayable)
	{
		// Commands are compared by identity against the fields set in showEntryForm and
		// showHighscores.
		if (command == submitCommand)
			saveScore(autoSubmit);
		if (command == retryCommand)
			submitScore(nameField.getString(),emailField.getString(),
							countryField.getString(), level);
		if (command == resetCommand)
			resumeGame();
		if(command == backCommand)
		{
			System.out.println("cmback");
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}// commandAction()
}// class
