/*
 * Runs the menu side of a rally game on a MIDP canvas. It covers a splash and loading sequence,
 * the main menu, options, help, race-type and car choice, and the finish, best-time and results
 * screens, all selected by the integer screenState. The constructor starts a frame loop in run()
 * that re-queues itself with callSerially until the loading screen times out and hands over to the
 * menu. After that, keyPressed changes state and calls repaint, and paint dispatches to
 * paintScreen or drawHelpText. Races go to a RaceCanvas with setMode before loadLevel. Best times,
 * sound and vibration flags and the unlocked-track count persist as three records in one record
 * store.
 */
package com.sellaza.games.XRally;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RallyCanvas extends Canvas implements Runnable
{
	// screen ids
	public final int helpScreen = 2;
	public final int screenReserved3 = 3;
	public final int splashScreen = -3;
	public final int loadingScreen = -2;
	public final int menuScreen = -1;
	public final int screenNone = 0;
	public final int optionsScreen = 1;
	/**
	 * Shares the value 2 with helpScreen, so any switch here can list only one of the two names as
	 * a case label.
	 */
	public final int screenReserved2 = 2;
	public final int screenReservedA = 3;
	public final int raceTypeScreen = 5;
	public final int carSelectScreen = 6;
	public final int pauseScreen = 7;
	public final int finishScreen = 8;
	public final int bestTimeScreen = 9;
	public final int trackResultsScreen = 10;
	public final int totalResultsScreen = 11;
	public final int placementScreen = 12;
	/**
	 * The number of tracks, as many levels as saveBestTimes stores.
	 */
	public final int trackCount = 10;

	/**
	 * Rank slots returned by recordTime and compared against lastRank and placementIndex;
	 * recordTime returns 3 when no slot is beaten.
	 */
	public final int indexFirst = 0;
	public final int indexSecond = 1;
	public final int indexThird = 2;

	/**
	 * Passed to race.setMode: 0 for the single-track run started from the best-time and finish
	 * screens, 1 for the multi-track rally with generated opponents.
	 */
	public final int modeTimeTrial = 0;
	public final int modeRally = 1;
	public final int modeTwo = 2;

	public final int selectOption0 = 0;
	public final int selectOption1 = 1;
	public final int selectOption2 = 2;
	public final int selectOption3 = 3;

	/**
	 * Written as bytes in the settings record and also used as the two finishState values.
	 */
	public final int flagOff = 0;
	public final int flagOn = 1;

	// state
	int currentTrack = 0;
	Thread gameThread;
	int viewHeight;
	int viewWidth;
	/**
	 * Current screen, one of the ids above; paint, run and keyPressed all branch on it.
	 */
	int screenState;
	int menuSelection;
	int optionsSelection;
	int raceTypeChoice;
	int pauseSelection;
	int resultChoice;
	int bestChoice;
	int trackIndex;
	int totalChoice;
	/**
	 * Set only by the loading case of run(); it stops run() from re-queueing itself.
	 */
	boolean stopFrameLoop;
	int carChoice;
	/**
	 * Drawn one line per row and centred by drawHelpText; helpScroll shifts the whole block up.
	 */
	static String[] helpLines = {
		"XRally",
		"2003 (c) Rallysoft",
		"www.rallysoft.example",
		" ",
		"Cotrols:",
		"To control",
		"Your car",
		"please use",
		"Navikey or 2/8",
		"- accelerate/brake",
		"4/6 - left/right.",
		"1/3 - left/right",
		"with acceleration.",
		"5/SoftKey - select ",
		"key.",
		"0 - Pause (InGame ",
		"Menu)."};
	static String[] yesNoLabels = {
		"Yes",
		"No"};
	Font smallFont;
	Font largeFont;
	boolean vibrationOn = true;
	boolean soundOn = true;
	long startTimeMillis;
	XRallyMain midlet;
	RaceCanvas race;
	Random random;
	boolean raceComplete = false;
	int finishState = 0;
	/**
	 * Zero-based finishing place shown on placementScreen; values above 2 print as an ordinal, so
	 * 4 prints as 5th.
	 */
	int placementIndex;
	int raceIndex;
	/**
	 * totalListHeight and maxScroll are in pixels and are recomputed on each paint of the results
	 * lists, while listScroll counts rows.
	 */
	int totalListHeight;
	int listScroll;
	int maxScroll;
	boolean timeRecorded = false;
	int lastRank;
	int helpScroll;
	long lastFrameMillis;
	long frameTime;
	long splashTimer;
	boolean blinkOn = true;
	String recordStoreName = "xrally";
	/**
	 * Six ints per track: for places 0 to 2, a flag and then a time in milliseconds. Track t,
	 * place p has its flag at t*6+p*2 and its time just after it, so track 2, place 1 uses indices
	 * 14 and 15. A flag of 1 marks a slot filled by recordTime, or loaded as 1 from the store.
	 */
	static int[] bestTimes = {
		0,181980,0,183980,0,185980,0,187010,0,
		189010,0,191010,0,202750,0,204750,0,
		206750,0,220640,0,222640,0,224640,0,
		206660,0,208660,0,210660,0,203460,0,
		205460,0,207460,0,171960,0,173960,0,
		175960,0,207350,0,209350,0,211350,0,
		202350,0,204350,0,206350,0,200570,0,
		202570,0,204570};
	/**
	 * Track names indexed by track number, ten entries to match trackCount.
	 */
	static String[] countryNames = {
		"Libya",
		"Chad",
		"Nigeria",
		"Cameroon",
		"Congo",
		"Angola",
		"Zambia",
		"Botswana",
		"Namibia",
		"RSA"};
	/**
	 * Twelve opponents; this length sizes raceTimes, totalTimes, driverOrder and totalOrder, and
	 * sets the number of rows in the results lists.
	 */
	static String[] driverNames = {
		"Mc Rally",
		"Eric Soon",
		"Liotti",
		"Naakinem",
		"Inglobi",
		"Lousee",
		"Dele T.",
		"Skollborg",
		"Stansham",
		"Storlap",
		"Batch",
		"Qallmer"};
	/**
	 * Rising per-stage times in milliseconds for track 0; the last entry, 181980, equals that
	 * track's first-place time in bestTimes.
	 */
	static int[] stageTimes1 = {
		39000,73000,105000,148000,181980};
	static int[] stageTimes2 = {
		45000,79000,101000,145000,187010};
	static int[] stageTimes3 = {
		59000,108000,146000,175000,202750};
	static int[] stageTimes4 = {
		41000,94000,143000,191000,220640};
	static int[] stageTimes5 = {
		38000,73000,106000,158000,206660};
	static int[] stageTimes6 = {
		63000,113000,141000,184000,203460};
	static int[] stageTimes7 = {
		56000,99000,134000,171960};
	static int[] stageTimes8 = {
		46000,90000,123000,167000,207350};
	static int[] stageTimes9 = {
		60000,91000,108000,143000,172000,202350};
	static int[] stageTimes10 = {
		44000,97000,139000,200570};
	/**
	 * Tracks have four to six stages, so every index into raceTimes uses the current track's stage
	 * count as its stride.
	 */
	static int[][] stageTimes = {
		stageTimes1,stageTimes2,stageTimes3,stageTimes4,stageTimes5,
		stageTimes6,stageTimes7,stageTimes8,stageTimes9,stageTimes10};
	/**
	 * totalTime is the player's summed rally time; totalTimes holds one sum per driver, and
	 * raceTimes holds every stage time of every driver for the current track.
	 */
	long totalTime;
	long[] totalTimes;
	long[] raceTimes;
	int[] driverOrder;
	int[] totalOrder;


///////////////////////////////////////////
	public RallyCanvas(XRallyMain main)
	{
		super();

		midlet = main;
		// The race canvas is built first because its images supply every screen here, including
		// the preloader drawn while startGame runs.
		race = new RaceCanvas(this);
		race.display = Display.getDisplay(main);
		race.loadImages(race.preloaderImage,race.preloaderBlinkImage);
		System.gc();
		screenState = splashScreen;
		startTimeMillis = System.currentTimeMillis();
		splashTimer = startTimeMillis;
		lastFrameMillis = startTimeMillis;
		// The canvas is made current and the frame thread started before startGame, so run() shows
		// the splash while the remaining images load on the calling thread.
		Display.getDisplay(midlet).setCurrent(this);
		gameThread = new Thread(this);
		gameThread.start();
		startGame();
	}

///////////////////////////////////////////
	void startGame()
	{
		// Passed the bounds 0 and imageCount - 3, the same two-argument form used for the
		// preloader pair.
		race.loadImages(0,race.imageCount - 1 - 2);
		initResources();
		System.gc();
		// Restarting splashTimer here makes the five-second loading timeout in run() count from
		// the end of loading, not from construction.
		splashTimer = System.currentTimeMillis();
		screenState = loadingScreen;
	}

///////////////////////////////////////////
	void initResources()
	{
		// Settings and best times are read before any menu is shown, so the options and best-time
		// screens start from the stored values.
		loadSettings();
		loadBestTimes();
		viewHeight = 0;
		stopFrameLoop = false;
		menuSelection = selectOption0;
		optionsSelection = selectOption0;
		raceTypeChoice = indexFirst;
		resultChoice = indexFirst;
		// Both fonts are the small size and differ only in weight; drawMenuText picks the bold one
		// for style 3 to mark the selected row.
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
		viewWidth = getWidth();
		viewHeight = getHeight();
		random = new Random();
	}

///////////////////////////////////////////
	protected void paint(Graphics g)
	{
		// All screens except splash, loading and help get a white clear; splash and loading are
		// drawn from run(), and drawHelpText clears the screen itself.
		if(screenState != splashScreen && screenState != loadingScreen && screenState != helpScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0,0,getWidth(),getHeight());
			g.setColor(0);
			// The results lists scroll over the whole screen, so they skip the centred backdrop.
			if(screenState != totalResultsScreen && screenState != trackResultsScreen)
			{
				// Centres a 96 by 64 area. Because - binds tighter than >>, a 128 by 160 screen
				// gives left 16 and top 48.
				int left = getWidth() - 96 >> 1;
				int top = getHeight() - 64 >> 1;
				race.getImage(race.backdropImage).blitToScreen(left,top);
			}
		}
		switch(screenState)
		{
			case loadingScreen:
			default:
				break;
			case menuScreen:
			case optionsScreen:
			case raceTypeScreen:
			case carSelectScreen:
			case pauseScreen:
			case finishScreen:
			case bestTimeScreen:
			case trackResultsScreen:
			case totalResultsScreen:
			case placementScreen:
				paintScreen(g);
				break;
			case helpScreen:
				drawHelpText(g);
				break;
			case splashScreen:
				// the splash screen is drawn from run()
				break;
		}
	}
	
///////////////////////////////////////////
	String formatTime(long tm)
	{
		// Splits milliseconds into minutes, seconds and hundredths. 181980 gives 181 seconds, that
		// is 3 minutes and 1 second, and (181980 - 181000) / 10 = 98, printed as 03:01:98.
		long secTotal = tm / 1000;
		int min = (int)(secTotal / 60);
		int sec = (int)(secTotal % 60);
		int msec = (int)(tm - ((min * 60 + sec) * 1000)) / 10;
		return ((min < 10) ? "0" + min : "" + min) + ":" + ((sec < 10) ? "0" + sec : "" + sec) + ":" + ((msec < 10) ? "0" + msec : "" + msec);
	}

///////////////////////////////////////////
	public void paintScreen(Graphics g)
	{
		// Every row is spaced by the bold font's height, even rows that drawMenuText draws in the
		// small font.
		int rowHeight = largeFont.getHeight();
		int left = getWidth() - 96 >> 1;
		int top = getHeight() - 64 >> 1;

		switch(screenState)
		{
			case menuScreen:
				race.getImage(race.menuHeaderImage).blitToScreen(left + 15,top);
				// Centres four rows plus a 12 pixel margin and starts one row lower. With height
				// 160 and rowHeight 13, (160 - 52 - 12) / 2 = 48, so Start is drawn at 61.
				int menuTop = getHeight() - rowHeight * 4 - 2 - 10;
				menuTop /= 2;
				int menuItemY = menuTop + rowHeight;
				// Style 3 draws the selected item in the bold font; style 2 draws the others
				// plain.
				drawMenuText(g,"Start",menuItemY + rowHeight * 0,(menuSelection == 0) ? 3 : 2,0);
				drawMenuText(g,"Options",menuItemY + rowHeight * 1,(menuSelection == 1) ? 3 : 2,0);
				drawMenuText(g,"Help",menuItemY + rowHeight * 2,(menuSelection == 2) ? 3 : 2,0);
				drawMenuText(g,"Quit",menuItemY + rowHeight * 3,(menuSelection == 3) ? 3 : 2,0);
				break;
			case optionsScreen:
				int optionsTop = getHeight() - rowHeight * 3 - 2 - 10;
				optionsTop /= 2;
				int optionsItemY = optionsTop + rowHeight;
				drawMenuText(g,"Sound ".concat(soundOn ? yesNoLabels[0] : yesNoLabels[1]),optionsItemY + 0,(optionsSelection == 0) ? 3 : 2,0);
				drawMenuText(g,"Vibra ".concat(vibrationOn ? yesNoLabels[0] : yesNoLabels[1]),optionsItemY + rowHeight,(optionsSelection == 1) ? 3 : 2,0);
				drawMenuText(g,"Back",optionsItemY + rowHeight * 2,(optionsSelection == 2) ? 3 : 2,0);
				break;
			case raceTypeScreen:
				// draw track background
				race.getImage(race.backdropImage).blitToScreen(left,top);
				race.getImage(race.raceTypeHeaderImage).blitToScreen(left + 15,top + 0);
				// Each race-type choice swaps which images go in the two upper slots and the lower
				// slot; image 55 is drawn last, over them.
				if(raceTypeChoice == 0)
				{
					race.getImage(56).blitToScreen(left + 8,top + 13);
					race.getImage(54).blitToScreen(left + 52,top + 13);
					race.getImage(59).blitToScreen(left + 7,top + 53);
				}
				else if(raceTypeChoice == 1)
				{
					race.getImage(54).blitToScreen(left + 8,top + 13);
					race.getImage(57).blitToScreen(left + 52,top + 13);
					race.getImage(58).blitToScreen(left + 7,top + 53);
				}
				else if(raceTypeChoice == 2)
				{
					race.getImage(57).blitToScreen(left + 8,top + 13);
					race.getImage(56).blitToScreen(left + 52,top + 13);
					race.getImage(60).blitToScreen(left + 7,top + 53);
				}
				race.getImage(55).blitToScreen(left + 6,top + 11);
				break;
			case carSelectScreen:
				race.getImage(race.carSelectHeaderImage).blitToScreen(left + 15,top + 0);
				// Choice 3 shows the back image; cars 0 to 2 each use a pair of consecutive images
				// starting at 65, so car 1 uses 67 and 68.
				switch(carChoice)
				{
					case 3:
						race.getImage(race.carBackImage).blitToScreen(left + 5,top + 12);
						break;
					case 0:
					case 1:
					case 2:
						race.getImage(65 + (carChoice * 2)).blitToScreen(left + 5,top + 12);
						race.getImage(66 + (carChoice * 2)).blitToScreen(left + 4,top + 42);
						break;
				}
				break;
			case pauseScreen:
				int pauseTop = getHeight() - rowHeight * 4 - 2 - 10;
				pauseTop /= 2;
				int pauseItemY = pauseTop + rowHeight;
				drawMenuText(g,"Resume",pauseItemY + rowHeight * 0,(pauseSelection == 0) ? 3 : 2,0);
				drawMenuText(g,"Sound ".concat(soundOn ? yesNoLabels[0] : yesNoLabels[1]),pauseItemY + rowHeight * 1,(pauseSelection == 1) ? 3 : 2,0);
				drawMenuText(g,"Vibra ".concat(vibrationOn ? yesNoLabels[0] : yesNoLabels[1]),pauseItemY + rowHeight * 2,(pauseSelection == 2) ? 3 : 2,0);
				drawMenuText(g,"End Rally",pauseItemY + rowHeight * 3,(pauseSelection == 3) ? 3 : 2,0);
				break;
			case finishScreen:
				int finishY = getHeight() - rowHeight * 3 - 2 - top;

				// The time and medal appear only once the race canvas reports that the race is no
				// longer active.
				if(!race.raceActive)
				{
					g.setFont(smallFont);
					g.drawString("Your time",6,top + 10 + 5,20);
					g.setFont(largeFont);
					g.drawString(formatTime(race.finishElapsed),6,top + 10 + 5 + rowHeight,20);
					// timeRecorded makes this block run once per finish even though paint runs
					// many times; keyPressed clears it before each new race.
					if(!timeRecorded)
					{
						finishState = flagOff;
						// recordTime returns 0 to 2 for a medal slot, or 3 for none, and writes
						// the time into bestTimes when it ranks.
						lastRank = recordTime((int)race.finishElapsed,trackIndex);
						timeRecorded = true;
						// Finishing the highest unlocked track unlocks the next one. On track 9
						// there is no next track, so finishState is turned on and Menu is
						// preselected.
						if(unlockedTracks == trackIndex)
						{
							if(unlockedTracks < 9)
							{
								unlockedTracks++;
							}
							else
							{
								finishState = flagOn;
								resultChoice = 1;
							}
						}
						// On tracks 0 to 8, trackIndex moves on, so the Next Track choice loads
						// the following track; this also clears any finishState set just above.
						if(trackIndex < 9)
						{
							trackIndex++;
							raceComplete = true;
							finishState = flagOff;
							resultChoice = indexFirst;
						}
					}
					if(lastRank == indexFirst)
					{
						race.getImage(race.firstPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
					}
					else if(lastRank == indexSecond)
					{
						race.getImage(race.secondPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
					}
					else if(lastRank == indexThird)
					{
						race.getImage(race.thirdPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
					}
				}
				// With finishState on, only Menu is offered, and the UP handler keeps resultChoice
				// at 1 because it may not go below finishState.
				if(!raceComplete && finishState == flagOn)
				{
					drawMenuText(g,"All tracks given",finishY + rowHeight,2,0);
					drawMenuText(g,"Menu",finishY + rowHeight * 2,3,0);
				}
				else if(!raceComplete && finishState == flagOff)
				{
					// This branch has two rows, so it is centred with its own top instead of
					// finishY.
					int retryY = getHeight() - rowHeight * 2 - 2 - top;
					retryY /= 2;
					drawMenuText(g,"Try again",retryY + rowHeight,(resultChoice == 0) ? 3 : 2,0);
					drawMenuText(g,"Menu",retryY + rowHeight * 2,(resultChoice == 1) ? 3 : 2,0);
				}
				else if(raceComplete && finishState == flagOff)
				{
					drawMenuText(g,"Next Track",finishY + rowHeight,(resultChoice == 0) ? 3 : 2,0);
					drawMenuText(g,"Menu",finishY + rowHeight * 2,(resultChoice == 1) ? 3 : 2,0);
				}
				break;
			case bestTimeScreen:
				race.getImage(race.bestTimeHeaderImage).blitToScreen(left + 15,top);
				// draw times
				int bestTimeY = getHeight() - rowHeight * 3 - 2 - top;
				g.setFont(smallFont);
				g.drawString("Best time",6,top + 10 + 5,20);
				g.setFont(largeFont);
				// Offset trackIndex*6+1 is the first-place time; for track 3 that is
				// bestTimes[19].
				g.drawString(formatTime(bestTimes[trackIndex * 3 * 2 + 1]),6,top + 10 + 5 + rowHeight,20);
				// Flags at offsets 0, 2 and 4 are tested in that order, so the best medal set for
				// this track is the one drawn.
				if(bestTimes[trackIndex * 3 * 2 + 0] == 1)
				{
					race.getImage(race.firstPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
				}
				else if(bestTimes[trackIndex * 3 * 2 + 0 + 2] == 1)
				{
					race.getImage(race.secondPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
				}
				else if(bestTimes[trackIndex * 3 * 2 + 0 + 4] == 1)
				{
					race.getImage(race.thirdPlaceImage).blitToScreen(getWidth() - left - 28,top + 12);
				}
				// Left and right change trackIndex while this screen is shown, from 0 up to
				// unlockedTracks.
				drawMenuText(g, "<  " + countryNames[trackIndex] + "  >", bestTimeY + rowHeight - rowHeight/2, (bestChoice == 0) ? 3 : 2, 0);
				drawMenuText(g,"Back",bestTimeY + rowHeight * 2 - rowHeight/2,(bestChoice == 1) ? 3 : 2,0);
				break;
			case trackResultsScreen:
				// Heading, drivers and the player make (12 + 4) + 1 = 17 rows; maxScroll is how
				// many pixels of that lie below the screen.
				totalListHeight = (driverNames.length + 4) * rowHeight + rowHeight;
				maxScroll = totalListHeight - getHeight();
				// listScroll counts rows, so each step moves everything up by one rowHeight; the
				// title is drawn only while part of it is still visible.
				int titleY = 0 - listScroll * rowHeight;
				if(titleY > -rowHeight)
				{
					drawMenuText(g,countryNames[currentTrack] + " Results",titleY,3,0);
				}
				// Passing the track's stage count lets drawStandings pick each driver's
				// final-stage time out of raceTimes.
				drawStandings(rowHeight,g,raceTimes,driverOrder,stageTimes[currentTrack].length,race.finishElapsed);
				// Standings use rows 2 to 14, so Continue lands on row 16 before scrolling.
				int contY = (driverNames.length + 4) * rowHeight - listScroll * rowHeight;
				if(contY < getHeight())
				{
					drawMenuText(g,"Continue",contY,3,0);
				}
				break;
			case totalResultsScreen:
				totalListHeight = (driverNames.length + 4) * rowHeight + rowHeight;
				maxScroll = totalListHeight - getHeight();
				int totalTitleY = 0 - listScroll * rowHeight;
				if(totalTitleY > -rowHeight)
				{
					drawMenuText(g,"Total Results",totalTitleY,3,0);
				}
				// Totals hold one value per driver, so a stage count of 1 makes drawStandings read
				// totalTimes[order[i]] directly.
				drawStandings(rowHeight,g,totalTimes,totalOrder,1,totalTime);
				// The choice image goes one row below arrowY, on row 16 like Continue; totalChoice
				// 0, 1 and 2 show the next, retry and menu images.
				int arrowY = (driverNames.length + 3) * rowHeight - listScroll * rowHeight;
				if(arrowY < getHeight())
				{
					if(totalChoice == 0)
					{
						race.getImage(race.totalsNextImage).blitToScreen(left + (getWidth() - 80) / 2,arrowY + rowHeight);
					}
					else if(totalChoice == 1)
					{
						race.getImage(race.totalsRetryImage).blitToScreen(left + (getWidth() - 80) / 2,arrowY + rowHeight);
					}
					else if(totalChoice == 2)
					{
						race.getImage(race.totalsMenuImage).blitToScreen(left + (getWidth() - 80) / 2,arrowY + rowHeight);
					}
				}
				break;
			case placementScreen:
				if(placementIndex == indexFirst)
				{
					race.getImage(race.winnerImage).blitToScreen(left,top);
				}
				else if(placementIndex == indexSecond)
				{
					race.getImage(race.secondPlaceImage).blitToScreen(left + (getWidth() - 24) / 2,top + (getHeight() - 20) / 2);
				}
				else if(placementIndex == indexThird)
				{
					race.getImage(race.thirdPlaceImage).blitToScreen(left + (getWidth() - 24) / 2,top + (getHeight() - 20) / 2);
				}
				if(placementIndex > indexFirst)
				{
					drawMenuText(g,"You have placed",top + 15,3,0);
					if(placementIndex > indexThird)
					{
						// placementIndex is zero-based, hence the + 1.
						drawMenuText(g,"" + (placementIndex + 1) + "th",top + 20 + rowHeight,3,0);
						drawMenuText(g,"position",top + 30 + rowHeight,3,0);
					}
				}
				break;
		}
	}

///////////////////////////////////////////
	void drawStandings(int rowHeight, Graphics g, long[] times, int[] order, int stageCount, long playerTime)
	{
		// Merges the player into the sorted field. Each row shows the next driver in order, but
		// the first time the player's time is no greater than that driver's, the player takes the
		// row and i steps back so the same driver follows.
		boolean playerPlaced = false;
		int slotIndex = 0;

		for(int i = 0; i < driverNames.length; i++)
		{
			// slotIndex counts every row, the player's included, so later drivers shift down one
			// row after the player is inserted.
			int rowY = rowHeight + (slotIndex + 1) * rowHeight - listScroll * rowHeight;
			// With 5 stages, driver 3's final time is times[3*5+4], that is times[19].
			long finalTime = times[order[i] * stageCount + (stageCount - 1)];
			String rowName = driverNames[order[i]];
			int style = 2;
			// Ties go to the player because the test is <=. With drivers at 184000 and 186000 and
			// the player at 184000, the rows read Player, then both drivers.
			if(!playerPlaced && playerTime <= finalTime)
			{
				rowName = "Player";
				playerPlaced = true;
				finalTime = playerTime;
				i--; // this driver is listed again on the next row
				style = 3;
			}
			// Off-screen rows are not drawn but still take their slot.
			if(rowY > -rowHeight && rowY < getHeight())
			{
				long secs = finalTime / 1000;
				int displayMin = (int)(secs / 60);
				int displaySec = (int)(secs % 60);
				int displayMsec = (int)(finalTime - ((displayMin * 60 + displaySec) * 1000)) / 10;
				drawMenuText(g,rowName,rowY,style,2);
				drawMenuText(g,(displayMin < 10 ? "0" + displayMin : "" + displayMin) + ":" + (displaySec < 10 ? "0" + displaySec : "" + displaySec) + ":" + (displayMsec < 10 ? "0" + displayMsec : "" + displayMsec),rowY,style,1);
			}
			slotIndex++;
		}
		// A player slower than all twelve drivers gets a last row of their own.
		if(!playerPlaced)
		{
			// rowHeight + 13*rowHeight puts it on row 14, after the drivers on rows 2 to 13.
			int playerRowY = rowHeight + (driverNames.length + 1) * rowHeight - listScroll * rowHeight;
			if(playerRowY > -rowHeight && playerRowY < getHeight())
			{
				long secs = playerTime / 1000;
				int displayMin = (int)(secs / 60);
				int displaySec = (int)(secs % 60);
				int displayMsec = (int)(playerTime - ((displayMin * 60 + displaySec) * 1000)) / 10;
				drawMenuText(g,"Player",playerRowY,3,2);
				drawMenuText(g,(displayMin < 10 ? "0" + displayMin : "" + displayMin) + ":" + (displaySec < 10 ? "0" + displaySec : "" + displaySec) + ":" + (displayMsec < 10 ? "0" + displayMsec : "" + displayMsec),playerRowY,3,1);
			}
		}
	}

///////////////////////////////////////////
	int recordTime(int tm, int levelIndex)
	{
		// Tests the three slots from best to worst and overwrites the first whose stored time is
		// at least tm, setting its flag; the other slots stay as they were. On track 0, 182500
		// does not beat 181980 but beats 183980, so slot 1 takes it and 1 is returned.
		for(int i = indexFirst; i < 3; i++)
		{
			int off = levelIndex * 3 * 2 + i * 2;
			if(tm <= bestTimes[1 + off])
			{
				bestTimes[0 + off] = 1;
				bestTimes[1 + off] = tm;
				return i;
			}
		}
		// 3 means no slot was beaten, and the finish screen then draws no medal.
		return 3;
	}

///////////////////////////////////////////
	void drawMenuText(Graphics g, String text, int y, int style, int alignment)
	{
		if(style == 3)
		{
			g.setFont(largeFont);
		}
		else
		{
			g.setFont(smallFont);
		}
		// Alignment 0 centres the text, 1 sets it flush to the right edge and 2 to the left edge;
		// 20 is TOP|LEFT in MIDP.
		if(alignment == 0)
		{
			g.drawString(text,getWidth() >> 1,y,Graphics.TOP|Graphics.HCENTER);
		}
		else if(alignment == 1)
		{
			int textWidth = g.getFont().stringWidth(text);
			g.drawString(text,getWidth() - textWidth,y,20);
		}
		else if(alignment == 2)
		{
			g.drawString(text,0,y,20);
		}
	}

///////////////////////////////////////////
  public void drawHelpText(Graphics g)
  {
    int width = getWidth();
    int height = getHeight();

    g.setColor(0xffffff);
    g.fillRect(0,0,width,height);
    g.setColor(0x000000);
    g.setFont(smallFont);
    int lineHeight = smallFont.getHeight();
    // helpScroll is zero or negative, so yPos starts at or above the top and the text slides
    // upward as helpScroll falls.
    int yPos = helpScroll * lineHeight;

    for(int lineIndex = 0; lineIndex < helpLines.length; lineIndex++)
    {
      // Lines fully above or below the screen are skipped, but yPos still advances past them.
      if(yPos >= -lineHeight && yPos < height)
      {
        // - binds tighter than >>, so this is (width - textWidth) / 2.
        int xPos = width - smallFont.stringWidth(helpLines[lineIndex]) >> 1;
        g.drawString(helpLines[lineIndex],xPos,yPos,20);
      }
      yPos += lineHeight;
    }
  }

///////////////////////////////////////////
	public void run()
	{
		// Keeps frames at least 20 ms apart: a call 7 ms after the last one sleeps 13 ms. A
		// negative gap, from the clock going back, counts as zero.
		try
		{
			frameTime = System.currentTimeMillis();
			long deltaTime = frameTime - lastFrameMillis;
			if(deltaTime < 0)
			{
				deltaTime = 0;
			}
			if(deltaTime < 20)
			{
				try
				{
					Thread.sleep(20 - deltaTime);
				}
				catch(InterruptedException e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}
		
		switch(screenState)
		{
			case loadingScreen:
				// loading
				// draw splash
				race.getImage(race.loadingImage).blitToScreen(getWidth() - 96 >> 1,getHeight() - 64 >> 1);
				
				// check for timeout
				if(frameTime - splashTimer > 5000) // 5 sec
				{
					// set flag to exit thread
					stopFrameLoop = true;
					race.releaseImage(race.loadingImage); // free splash screen
					System.gc();
				}
				break;
			case splashScreen:
				// show pre-loader
				// draw splash
				race.getImage(race.preloaderImage).blitToScreen(getWidth() - 96 >> 1,getHeight() - 64 >> 1);

				// switch blink state
				if(frameTime - splashTimer > 500)
				{
					// Toggles the blink image every half second and restarts the timer from this
					// frame.
					blinkOn = !blinkOn;
					splashTimer = frameTime;
				}
				if(blinkOn)
				{
					// The blinking image sits 3 pixels in and 49 pixels down inside the centred 96
					// by 64 splash.
					race.getImage(race.preloaderBlinkImage).blitToScreen((getWidth() - 96 >> 1) + 3,(getHeight() - 64 >> 1) + 53 - 4);
				}
				break;
			case menuScreen:
			case screenNone:
			case optionsScreen:
			case helpScreen:
			case screenReserved3:
			case raceTypeScreen:
			case carSelectScreen:
			case pauseScreen:
			case finishScreen:
			case bestTimeScreen:
			case trackResultsScreen:
			case totalResultsScreen:
			case placementScreen:
			default:
				break;
		}
		// Stored after drawing, so the next call measures its gap from this frame.
		lastFrameMillis = frameTime;
		
		// Once stopFrameLoop is set the method stops re-queueing itself, which ends the frame
		// loop. The loading screen then hands over to the menu.
		if(stopFrameLoop)
		{
			// reset reference so that gc can collect memory
			stopFrameLoop = false;
			gameThread = null;
			// stopFrameLoop is set only in the loading case, and this is where loading hands over
			// to the menu.
			if(screenState == loadingScreen)
			{
				screenState = menuScreen;
				repaint();
			}
		}
		else
		{
			// callSerially runs this method again on the event thread after pending repaints,
			// which keeps the splash and loading loop going.
			Display.getDisplay(midlet).callSerially(this);
		}
	}

///////////////////////////////////////////
	protected void keyPressed(int keyCode)
	{
		// FIRE or 5 selects, UP/2 and DOWN/8 move the selection or scroll, and LEFT/4 and RIGHT/6
		// toggle or cycle values; each group is checked against the state left by the group before
		// it.
		int action = getGameAction(keyCode);
		if(action == FIRE || keyCode == KEY_NUM5)
		{
			if(screenState == menuScreen)
			{
				switch(menuSelection)
				{
					case 0:
						screenState = raceTypeScreen;
						raceTypeChoice = indexFirst;
						break;
					case 1:
						// menuSelection is 1 here, which is the value of optionsScreen.
						screenState = menuSelection;
						break;
					case 2:
						screenState = helpScreen;
						helpScroll = 0;
						repaint();
						break;
					case 3:
						try
						{
							// If shutting down throws, the VM is ended directly.
							midlet.destroyApp(false);
							midlet.notifyDestroyed();
						}
						catch(Exception e)
						{
							System.exit(-1);
						}
						break;
				}
				repaint();
			}
			else if(screenState == optionsScreen)
			{
				// Only Back, row 2, acts on fire; rows 0 and 1 are toggled with left and right.
				if(optionsSelection == 2)
				{
					screenState = menuScreen;
					menuSelection = 1;
					repaint();
				}
			}
			else if(screenState == helpScreen)
			{
				screenState = menuScreen;
				menuSelection = 2;
				repaint();
			}
			else if(screenState == raceTypeScreen)
			{
				// Choice 2 returns to the menu; 0 and 1 lead to car selection with the first car
				// preselected.
				if(raceTypeChoice == 2)
				{
					screenState = menuScreen;
					menuSelection = 0;
				}
				else if(raceTypeChoice == 0 || raceTypeChoice == 1)
				{
					screenState = carSelectScreen;
					carChoice = 0;
				}
				repaint();
			}
			else if(screenState == carSelectScreen)
			{
				if(carChoice == 3)
				{
					screenState = raceTypeScreen;
					repaint();
				}
				else
				{
					// raceTypeChoice 0 goes to the best-time screen. raceTypeChoice 1 resets the totals,
					// builds a field for track 0 and hands the display to the race canvas in modeRally.
					if(raceTypeChoice == 0)
					{
						bestChoice = 0;
						screenState = bestTimeScreen;
					}
					else if(raceTypeChoice == 1)
					{
						// The rally restarts at track 0 with zeroed totals and a fresh field, and
						// the display is handed to the race canvas before the level loads.
						currentTrack = 0;
						resetTotals();
						generateField(currentTrack);
						Display.getDisplay(midlet).setCurrent(race);
						race.setMode(modeRally);
						race.loadLevel(currentTrack);
					}
					repaint();
				}
			}
			else if(screenState == pauseScreen)
			{
				// Resume hands back to the race canvas; End Rally returns to race-type choice.
				// Rows 1 and 2 only toggle with left and right.
				if(pauseSelection == 0)
				{
					race.resumeGame();
				}
				else if(pauseSelection == 3)
				{
					screenState = raceTypeScreen;
					repaint();
				}
			}
			else if(screenState == finishScreen)
			{
				// Loads trackIndex, which the finish screen has already advanced after a completed
				// track, so this one branch serves both Try again and Next Track.
				if(resultChoice == 0)
				{
					raceComplete = false;
					timeRecorded = false;
					Display.getDisplay(midlet).setCurrent(race);
					race.setMode(modeTimeTrial);
					race.loadLevel(trackIndex);
				}
				else if(resultChoice == 1)
				{
					screenState = raceTypeScreen;
					repaint();
				}
			}
			else if(screenState == bestTimeScreen)
			{
				if(bestChoice == 0)
				{
					timeRecorded = false;
					raceComplete = false;
					// lastRank 3 keeps the medal hidden until the new time is recorded.
					lastRank = 3;
					Display.getDisplay(midlet).setCurrent(race);
					race.setMode(modeTimeTrial);
					race.loadLevel(trackIndex);
				}
				else if(bestChoice == 1)
				{
					screenState = carSelectScreen;
					repaint();
				}
			}
			else if(screenState == trackResultsScreen)
			{
				// For track 9, the totals are left unchanged on the way to the totals screen.
				if(currentTrack != 9)
					applyTotals(race.finishElapsed,currentTrack,true);
				listScroll = 0;
				screenState = totalResultsScreen;
				repaint();
			}
			else if(screenState == totalResultsScreen)
			{
				// 0 moves to the next track with a new field; 1 takes this track's times back out
				// of the totals and reruns it; 2 returns to the menu.
				if(totalChoice == 0)
				{
					Display.getDisplay(midlet).setCurrent(race);
					listScroll = 0;
					currentTrack++;
					generateField(currentTrack);
					race.setMode(modeRally);
					race.loadLevel(currentTrack);
				}
				else if(totalChoice == 1)
				{
					Display.getDisplay(midlet).setCurrent(race);
					listScroll = 0;
					applyTotals(race.finishElapsed,currentTrack,false);
					generateField(currentTrack);
					race.setMode(modeRally);
					race.loadLevel(currentTrack);
				}
				else if(totalChoice == 2)
				{
					listScroll = 0;
					screenState = menuScreen;
					menuSelection = 0;
					repaint();
				}
				// Each selection resets totalChoice to 0 for the next visit.
				totalChoice = 0;
			}
			else if(screenState == placementScreen)
			{
				// totalChoice is set to 2, which the left and right handlers refuse to change, so
				// the totals screen that follows offers only the menu.
				screenState = trackResultsScreen;
				totalChoice = indexThird;
				listScroll = 0;
				repaint();
			}
		}
		
		if(action == UP || keyCode == KEY_NUM2)
		{
			if(screenState == menuScreen)
			{
				if(menuSelection > 0)
				{
					menuSelection--;
					repaint();
				}
			}
			else if(screenState == optionsScreen)
			{
				if(optionsSelection > 0)
				{
					optionsSelection--;
					repaint();
				}
			}
			else if(screenState == pauseScreen)
			{
				if(pauseSelection > 0)
				{
					pauseSelection--;
					repaint();
				}
			}
			else if(screenState == finishScreen)
			{
				// finishState is 0 or 1, so when it is on, resultChoice cannot go below 1.
				if(resultChoice > finishState)
				{
					resultChoice--;
					repaint();
				}
			}
			else if(screenState == bestTimeScreen)
			{
				if(bestChoice > 0)
				{
					bestChoice--;
					repaint();
				}
			}
			else if(screenState == trackResultsScreen || screenState == totalResultsScreen)
			{
				if(listScroll > 0)
				{
					listScroll--;
					repaint();
				}
			}
			else if(screenState == helpScreen)
			{
				// helpScroll only goes back up as far as 0.
				if(helpScroll < 0)
				{
					helpScroll++;
					repaint();
				}
			}
		}
		if(action == DOWN || keyCode == KEY_NUM8)
		{
			if(screenState == menuScreen)
			{
				if(menuSelection < 3)
				{
					menuSelection++;
					repaint();
				}
			}
			else if(screenState == optionsScreen)
			{
				if(optionsSelection < 2)
				{
					optionsSelection++;
					repaint();
				}
			}
			else if(screenState == pauseScreen)
			{
				if(pauseSelection < 3)
				{
					pauseSelection++;
					repaint();
				}
			}
			else if(screenState == finishScreen)
			{
				if(resultChoice < 1)
				{
					resultChoice++;
					repaint();
				}
			}
			else if(screenState == bestTimeScreen)
			{
				if(bestChoice < 1)
				{
					bestChoice++;
					repaint();
				}
			}
			else if(screenState == trackResultsScreen || screenState == totalResultsScreen)
			{
				// Scrolls while the list is taller than the screen and the scrolled pixels are
				// still below maxScroll. With rowHeight 12 and height 160, maxScroll is 204 - 160
				// = 44, so listScroll stops at 4.
				if(totalListHeight > getHeight() && listScroll * largeFont.getHeight() < maxScroll)
				{
					listScroll++;
					repaint();
				}
			}
			else if(screenState == helpScreen)
			{
				int fontHeight = largeFont.getHeight();
				// The limit is -(lines - height/fontHeight) rows, with the integer division
				// truncating toward zero. With 17 lines, height 160 and fontHeight 13, that is
				// -(17 - 12) = -5.
				if(helpScroll > -(-getHeight() / fontHeight + helpLines.length))
				{
					helpScroll--;
					repaint();
				}
			}
		}
		if(action == LEFT || keyCode == KEY_NUM4)
		{
			if(screenState == optionsScreen)
			{
				if(optionsSelection == 0)
				{
					soundOn = soundOn == false;
				}
				else if(optionsSelection == 1)
				{
					vibrationOn = vibrationOn == false;
				}
				repaint();
			}
			else if(screenState == raceTypeScreen)
			{
				if(raceTypeChoice > 0)
				{
					raceTypeChoice--;
				}
				else
				{
					// Wraps from the first choice around to the third; the right handler wraps the
					// other way.
					raceTypeChoice = indexThird;
				}
				repaint();
			}
			else if(screenState == carSelectScreen)
			{
				if(carChoice > 0)
				{
					carChoice--;
				}
				else
				{
					carChoice = selectOption3;
				}
				repaint();
			}
			else if(screenState == pauseScreen)
			{
				if(pauseSelection == 1)
				{
					soundOn = soundOn == false;
				}
				else if(pauseSelection == 2)
				{
					vibrationOn = vibrationOn == false;
				}
				repaint();
			}
			else if(screenState == bestTimeScreen)
			{
				if(trackIndex > 0)
				{
					trackIndex--;
				}
				repaint();
			}
			else if(screenState == totalResultsScreen && listScroll * largeFont.getHeight() >= maxScroll)
			{
				// A totalChoice of 2, set from the placement screen, is locked; otherwise left and
				// right keep it within 0 and 1, and only once the list is scrolled to the bottom.
				if(totalChoice == indexThird)
				{
					return;
				}
				if(totalChoice > 0)
				{
					totalChoice--;
				}
				repaint();
			}
		}
		if(action == RIGHT || keyCode == KEY_NUM6)
		{
			if(screenState == optionsScreen)
			{
				if(optionsSelection == 0)
				{
					soundOn = soundOn == false;
				}
				else if(optionsSelection == 1)
				{
					vibrationOn = vibrationOn == false;
				}
				repaint();
			}
			else if(screenState == raceTypeScreen)
			{
				if(raceTypeChoice < 2)
				{
					raceTypeChoice++;
				}
				else
				{
					raceTypeChoice = 0;
				}
				repaint();
			}
			else if(screenState == carSelectScreen)
			{
				if(carChoice < 3)
				{
					carChoice++;
				}
				else
				{
					carChoice = 0;
				}
				repaint();
			}
			else if(screenState == pauseScreen)
			{
				if(pauseSelection == 1)
				{
					soundOn = soundOn == false;
				}
				else if(pauseSelection == 2)
				{
					vibrationOn = vibrationOn == false;
				}
				repaint();
			}
			else if(screenState == bestTimeScreen)
			{
				// Right stops at the highest unlocked track, so locked tracks can't be picked for
				// a time trial.
				if(trackIndex < unlockedTracks)
				{
					trackIndex++;
				}
				repaint();
			}
			else if(screenState == totalResultsScreen && listScroll * largeFont.getHeight() >= maxScroll)
			{
				if(totalChoice == indexThird)
				{
					return;
				}
				if(totalChoice < indexSecond)
				{
					totalChoice++;
				}
				repaint();
			}
		}
	}

///////////////////////////////////////////
	// highest unlocked track index
	int unlockedTracks = 0;

	/**
	 * Reads only when the store holds exactly three records; record 1 holds two bytes, vibration
	 * then sound, each 1 for on.
	 */
	void loadSettings()
	{
		try
		{
			// Passing true creates the store if it is missing, so a first run finds zero records
			// and keeps the defaults.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName,true);
			if(rs.getNumRecords() == 3)
			{
				byte[] data = null;
				try
				{
					data = rs.getRecord(1);
				}
				catch(Exception e)
				{
					// no settings record found
				}
				if(data != null && data.length == 2)
				{
					vibrationOn = data[0] == 1;
					soundOn = data[1] == 1;
				}
				data = null;
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch(RecordStoreException e)
		{
		}
	}

///////////////////////////////////////////
	void saveSettings()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordStoreName,true);
			if(rs == null)
			{
				return;
			}

			byte[] data = new byte[2];
			data[0] = (byte)(vibrationOn ? flagOn : flagOff);
			data[1] = (byte)(soundOn ? flagOn : flagOff);
			try
			{
				// getNextRecordID is 1 only while no record has been added, so the first save adds
				// record 1 and later saves overwrite it.
				if(rs.getNextRecordID() == 1)
					rs.addRecord(data,0,2);
				else
					rs.setRecord(1,data,0,2);
			}
			catch(Exception e)
			{
			}
			
			rs.closeRecordStore();
			rs = null;
			data = null;
		}
		catch(Exception e)
		{
		}
	}

///////////////////////////////////////////
	void saveBestTimes()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordStoreName,true);
			if(rs == null)
			{
				return;
			}
			// Ten tracks of three slots at four bytes each: flag, minutes, seconds and hundredths.
			// 181980 ms with flag 0 is stored as 0, 3, 1, 98.
			byte[] data = new byte[120];
			for(int level = 0; level < trackCount; level++)
			{
				for(int position = 0; position < 3; position++)
				{
					int timesOffset = level * 3 * 2 + position * 2;
					// Track 2, slot 1 maps from times offset 14 to record offset 2*12+4 = 28.
					int recordOffset = level * 12 + position * 4;
					data[recordOffset + 0] = (byte)bestTimes[0 + timesOffset];
					long millis = bestTimes[timesOffset + 1];
					long secTotal = millis / 1000;
					int minutes = (int)(secTotal / 60); data[recordOffset + 1] = (byte)minutes;
					int seconds = (int)(secTotal % 60); data[recordOffset + 2] = (byte)seconds;
					// Only hundredths are kept, so a time not divisible by 10 reads back 1 to 9 ms
					// lower.
					int msec = (int)((millis - ((minutes * 60 + seconds) * 1000))/10); data[recordOffset + 3] = (byte)msec;
				}
			}
			try
			{
				// With only the settings record present, the next ID is 2, so best times are added
				// as record 2 and overwritten on later saves; record 3 follows the same rule.
				if(rs.getNextRecordID() == 2)
					rs.addRecord(data,0,120);
				else
					rs.setRecord(2,data,0,120);

				// save unlocked tracks count
				byte[] unlockData = new byte[1];
				unlockData[0] = (byte)unlockedTracks;
				if(rs.getNextRecordID() == 3)
					rs.addRecord(unlockData,0,1);
				else
					rs.setRecord(3,unlockData,0,1);
			}
			catch(Exception e)
			{
			}
			rs.closeRecordStore();
			rs = null;
			data = null;
		}
		catch(Exception e)
		{
		}
	}

///////////////////////////////////////////
	void loadBestTimes()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordStoreName,true);
			if(rs.getNumRecords() == 3)
			{
				byte[] data = null;
				try
				{
					data = rs.getRecord(2);
					// A record of the wrong size leaves the built-in table in place.
					if(data == null || data.length != 120)
						return;
				}
				catch(Exception e)
				{
				}
				for(int level = 0; level < 10; level++)
				{
					for(int pos = 0; pos < 3; pos++)
					{
						int recordOffset = level * 4 * 3 + pos * 4;
						int timesOffset = level * 3 * 2 + pos * 2;
						try
						{
							bestTimes[0 + timesOffset] = data[recordOffset + 0];
							byte minutes = data[recordOffset + 1];
							byte secs = data[recordOffset + 2];
							byte msecs = data[recordOffset + 3];
							// Rebuilds milliseconds: bytes 3, 1, 98 give 180000 + 1000 + 980 =
							// 181980.
							bestTimes[1 + timesOffset] = minutes * 60 * 1000 + secs * 1000 + msecs * 10;
						}
						catch(Exception e)
						{
						}
					}
				}
				data = null;
				
				// read unlocked tracks count
				byte[] unlockData = rs.getRecord(3);
				if(unlockData == null || unlockData.length != 1)
					return;
				// This value bounds the right key on the best-time screen and decides when a
				// finished track unlocks the next one.
				unlockedTracks = unlockData[0];
				unlockData = null;
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception e)
		{
		}
	}

///////////////////////////////////////////
	void resetTotals()
	{
		// Zeroes the player's total and one total per driver, allocating the array on first use
		// and reusing it afterwards.
		totalTime = 0;
		if(totalTimes != null)
		{
			for(int position = 0; position < totalTimes.length; position++)
				totalTimes[position] = 0;
		}
		else
		{
			totalTimes = new long[driverNames.length];
		}
	}

///////////////////////////////////////////
	void generateField(int levelIndex)
	{
		// Gives each driver one random offset that is added to every stage of this track, so a
		// driver keeps the same gap on every stage.
		int stageCount = stageTimes[levelIndex].length;
		
		raceTimes = new long[driverNames.length * stageCount];
		for(int driver = 0; driver < driverNames.length; driver++)
		{
			int base;
			// Drivers 0 to 4 get driver*1000 plus a random part under 1000, and the rest get 5000
			// plus a random part under 5000. With an offset of 2437, driver 2 finishes track 0 in
			// 181980 + 2437 = 184417 ms.
			if(driver < 5)
			{
				base = Math.abs(random.nextInt()) % 1000 + driver * 1000;
			}
			else
			{
				base = Math.abs(random.nextInt()) % 5000 + 5000;
			}
			for(int stageIdx = 0; stageIdx < stageCount; stageIdx++)
			{
				raceTimes[driver * stageCount + stageIdx] = stageTimes[levelIndex][stageIdx] + base;
			}
		}
		// driverOrder is allocated once and reset to identity on every call.
		if(driverOrder == null)
			driverOrder = new int[driverNames.length];
		for(int m = 0; m < driverNames.length; m++)
			driverOrder[m] = m;
		// Sorts driverOrder by first-stage time, which ranks the same as final time because each
		// offset is constant across stages. Setting slot past the end after a swap ends the pass,
		// so each pass makes at most one swap, and the loop repeats until a pass makes none.
		boolean swapped = true;
		do
		{
			swapped = false;
			for(int slot = 0; slot < driverNames.length - 1; slot++)
			{
				if(raceTimes[driverOrder[slot] * stageCount] > raceTimes[driverOrder[slot + 1] * stageCount])
				{
					int temp = driverOrder[slot];
					driverOrder[slot] = driverOrder[slot + 1];
					driverOrder[slot + 1] = temp;
					swapped = true;
					slot = driverNames.length;
				}
			}
		}
		while(swapped != false);
	}

///////////////////////////////////////////
	void applyTotals(long tm, int levelIndex, boolean advance)
	{
		// advance true adds each driver's final-stage time and the player's tm; false subtracts
		// the same amounts, taking out a track that was added before it is rerun.
		int stageCount = stageTimes[levelIndex].length;
		for(int n = 0; n < totalTimes.length; n++)
		{
			if(advance)
				totalTimes[n] += raceTimes[n * stageCount + stageCount - 1];
			else
				totalTimes[n] -= raceTimes[n * stageCount + stageCount - 1];
		}
		if(advance)
			totalTime += tm;
		else
			totalTime -= tm;
		// totalOrder is rebuilt from identity on each call and sorted ascending by total, using
		// the same one-swap-per-pass sort as generateField.
		if(totalOrder == null)
			totalOrder = new int[driverNames.length];
		for(int slot = 0; slot < driverNames.length; slot++)
			totalOrder[slot] = slot;
		boolean didMove = true;
		do
		{
			didMove = false;
			for(int si = 0; si < driverNames.length - 1; si++)
			{
				if(totalTimes[totalOrder[si]] > totalTimes[totalOrder[si + 1]])
				{
					int temp = totalOrder[si];
					totalOrder[si] = totalOrder[si + 1];
					totalOrder[si + 1] = temp;
					didMove = true;
					si = driverNames.length;
				}
			}
		}
		while(didMove != false);
	}

///////////////////////////////////////////
	int rankForTime(long tm)
	{
		// Returns the zero-based place tm would take among the sorted driver totals, with ties
		// going to tm; a time slower than all twelve returns 12. It reads totalOrder, so
		// applyTotals must have run first.
		for(int idx = 0; idx < driverNames.length; idx++)
		{
			if(tm <= totalTimes[totalOrder[idx]])
				return idx;
		}
		return driverNames.length;
	}
}
