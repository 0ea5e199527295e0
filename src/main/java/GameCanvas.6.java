/*
 * Turns key presses into bit flags and runs the result screens between levels over a 72-byte save
 * buffer. resetToState prepares text and hands off to enterMode, which sets resultMode. In mode 0,
 * enterMode also works out the rank, best time, record and bonus bits, and picks a message. It
 * then saves the buffer. updateTick runs each frame: it reads the mKeyEvents bits and either moves
 * to another mode or leaves through setState. The methods read the save slots through the static
 * instance, so instance must be set before any of them runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas
{
	int							slot;
	int							selectedIndex;
	int							textOffsets[][]		= null;
	int							currentFontFace;
	int							bitmapBaseline;
	int							color;
	int							currentOutlineColor;
	short						mIcons[][][];
	short						mIconIndices[][];
	int							leftSoftKey;
	int							softKeyPalette			= -1;
	int							softKeyOffsetY			= 0;
	/**
	 * Only indices 0, 1, 2 and 8 are passed to setSoftKeys here, and index 0 yields -1.
	 */
	int							softKeyFrames[]			= { -1, 0, 1, 2, 3, 4, 0, 6, 7 };
	int							auxValue;
	int							auxCount;
	int							auxIndex;
	int							damage;
	boolean						bonusFlag;
	int							elapsedFrames;
	boolean						failed;
	int							rank;
	int							resultTimer;
	int							resultMode;
	int							elapsedSeconds;
	boolean						newRecord;
	boolean						newBestTime;
	boolean						lowScore;
	boolean						mInitialized;
	String						resultMessage;
	String						resultLines[];
	public static GameCanvas	instance			= null;
	volatile boolean			active;
	Random						random;
	/**
	 * Slots used below: 5+level holds the best time in seconds, 27/28 a little-endian 16-bit
	 * running total, 29/30 the best total, and 35+level a record value shifted left one with the
	 * bonus bit at the bottom.
	 */
	byte						mGameSave[]			= new byte[72];
	/**
	 * setBitFlags writes entries index to index+2, so any index above 2 runs past the end of the
	 * array.
	 */
	int							keyFlags[]			= new int[5];
	int							mKeyEvents;

	/**
	*	Store flags from key events
	*
	*/
	private void setBitFlags( int keyCodeOrAction, int index )
	{
		int buttonFlags;

		switch ( keyCodeOrAction )
		{

			case Canvas.UP:
			case Canvas.KEY_NUM2:
				buttonFlags = 1;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				buttonFlags = 4;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				buttonFlags = 8;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				buttonFlags = 2;
				break;
			case 20:
				buttonFlags = 1073741824;
				break;
			case 21:
				buttonFlags = 536870912;
				break;
			case 22:
				buttonFlags = 268435456;
				break;
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
				buttonFlags = 16;
				break;
			case Canvas.KEY_NUM0:
				buttonFlags = 32;
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM7:
				buttonFlags = 4096;
				break;
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM9:
				buttonFlags = 8192;
				break;
			default:
				return;
		}

		// The lock keeps all three entries changing together for any other code that synchronizes
		// on this canvas.
		synchronized ( this )
		{
			keyFlags[index] |= buttonFlags;
			keyFlags[index + 1] |= buttonFlags;
			keyFlags[index + 2] &= ~buttonFlags;

		}
	}

	/**
	 * The border is drawn as a full filled shape and then the fill is drawn over it, inset on
	 * every side. With x=10, w=40 and borderWidth=2, the fill spans x=12 with width 36 and corner
	 * sizes less 2. With borderWidth 0, only the fill is drawn, at full size.
	 */
	private static void drawRoundBox( Graphics g, int x, int y, int w, int h, int borderColor, int fillColor, int borderWidth, int cornerWidth, int cornerHeight )
	{
		if ( borderWidth > 0 )
		{
			g.setColor( borderColor );
			g.fillRoundRect( x, y, w, h, cornerWidth, cornerHeight );
		}

		g.setColor( fillColor );
		g.fillRoundRect( x + borderWidth, y + borderWidth, w - borderWidth * 2, h - borderWidth * 2, cornerWidth - borderWidth, cornerHeight - borderWidth );
	}

	/*
	 * 依状态设定状态
	 */
	private void resetToState( int status )
	{
		// Status 3 moves a set flag at slot 59 into slot 60. Clearing mInitialized makes
		// updateTick rerun its setup when mode 2 is entered.
		clearMessage();
		if ( status == 3 )
		{
			runTable( 0, new Integer( 26 ) );

			if ( instance.mGameSave[59] != 0 )
			{
				instance.mGameSave[59] = 0;
				instance.mGameSave[60] = 1;
			}
		}
		else
		{
			loadPalette( "/12", 2, 432 );
			runTable( 0, new Integer( 25 ) );
		}
		applyFont( null, 64, Integer.MIN_VALUE, -2147483631, 0, 13421772 );
		softKeyOffsetY = 0;
		lowScore = false;
		mInitialized = false;
		enterMode( status );
	}

	/**
	 *	进入游戏状态
	 */
	private void enterMode( int status )
	{
		resultMode = status;
		if ( resultMode == 2 )
		{
			setSoftKeys( softKeyFrames[0], softKeyFrames[0] );
			clearMessage();
			resultMessage = "";
			if ( ( instance.mGameSave[59] == 0 ) && ( instance.mGameSave[65] != 3 ) )
			{
				if ( instance.mGameSave[65] == 2 )
					resultMessage = getString( 101 );
				else
					resultMessage = getString( 87 + ( random.nextInt() & 2147483647 ) % 14 );
			}
			else
			{
				// The level in slot 67 is parked in slot 70 while slot 67 holds 20. Mode 0
				// restores it when slot 59 is set.
				instance.mGameSave[70] = instance.mGameSave[67];
				instance.mGameSave[67] = 20;
				resultMessage = getString( 133 );
			}
		}
		if ( resultMode == 0 )
		{
			int messageId;
			if ( instance.mGameSave[59] != 0 )
			{
				instance.mGameSave[60] = 1;
				instance.mGameSave[67] = instance.mGameSave[70];
				setSoftKeys( softKeyFrames[1], softKeyFrames[2] );
				setPhase( 2 );
				messageId = 132;
			}
			else
			{
				if ( !failed )
					setPhase( 2 );
				else
					setPhase( 3 );
				if ( ( instance.mGameSave[65] == 2 ) && ( 50 > instance.mGameSave[69] ) )
					lowScore = true;
				resultTimer = 0;
				rank = -1;
				// frames to seconds, rounded (69905 / 2^20 is about 1/15)
				elapsedSeconds = ( ( elapsedFrames * 69905 ) + 524288 ) >> 20;
				newBestTime = false;
				if ( failed == false )
				{
					// Each limit recombines to itself, for example 135 gives 120 + 15. Rank 0 is
					// the fastest band. Rank stays -1 if the run is slower than all three limits.
					if ( elapsedSeconds <= ( ( ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][0]
					/ 60 ) * 60 ) + ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][0] % 60 )
						rank = 0;
					else if ( elapsedSeconds <= ( ( ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][1]
					/ 60 ) * 60 ) + ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][1] % 60 )
						rank = 1;
					else if ( elapsedSeconds <= ( ( ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][2]
					/ 60 ) * 60 ) + ( (int[][])dataTables[39][2] )[( instance.mGameSave[67] )][2] % 60 )
						rank = 2;
					// A stored best of 0 counts as none, so any finished run replaces it. The time
					// is kept in one byte, 255 at most, and read back as 0 to 255.
					boolean hasBestTime = ( ( ( mGameSave[5 + ( instance.mGameSave[67] )] & 0xff )
					/ 60 ) * 60 ) + ( ( mGameSave[5 + ( instance.mGameSave[67] )] & 0xff ) % 60 ) > 0 ;
					if ( elapsedSeconds < ( ( ( mGameSave[5 + ( instance.mGameSave[67] )] & 0xff )
					/ 60 ) * 60 ) + ( ( mGameSave[5 + ( instance.mGameSave[67] )] & 0xff ) % 60 ) || hasBestTime == false )
					{
						mGameSave[5 + ( instance.mGameSave[67] )] = (byte)Math.min( elapsedSeconds, 255 );
						newBestTime = true;
					}
					if ( ( instance.mGameSave[65] == 0 ) && ( rank >= 0 ) )
					{
						// Example: low byte 0x2C and high byte 0x01 give 300. Adding 45 seconds
						// stores 345 back as 0x59, 0x01.
						int total = ( short )( ( instance.mGameSave[27] & 0xff ) | ( ( instance.mGameSave[28] & 0xff ) << 8 ) )
						+ elapsedSeconds;
						instance.mGameSave[27] = (byte)( total & 0xff );
						instance.mGameSave[28] = (byte)( total >> 8 & 0xff );
						// Slot 4 records the next level. Slot 58 only ever rises to the furthest
						// level reached.
						instance.mGameSave[4] = (byte)( instance.mGameSave[67] + 1 );
						if ( instance.mGameSave[4] > instance.mGameSave[58] )
							instance.mGameSave[58] = instance.mGameSave[4];
					}
				}
				newRecord = false;
				if ( failed == false )
				{
					// The count in slot 69 is compared with the stored byte, unsigned, shifted
					// right, and the rewrite keeps the old bonus bit.
					newRecord = instance.mGameSave[69] > ( mGameSave[35 + ( instance.mGameSave[67] )] & 0xff ) >> 1;
					if ( newRecord == true )
						instance.mGameSave[35 + ( instance.mGameSave[67] )] = (byte)( ( instance.mGameSave[69] << 1 ) | ( mGameSave[35 + ( instance.mGameSave[67] )] & 0x01 ) );
				}
				bonusFlag = bonusFlag && ( failed == false ) && ( instance.mGameSave[65] != 2 );
				if ( bonusFlag == true )
				{
					mGameSave[35 + ( instance.mGameSave[67] )] |= 0x01;
				}
				// Example: a failed run with slot 65 equal to 2 and damage 700 picks string 108.
				if ( instance.mGameSave[65] == 2 )
				{
					if ( failed == true )
					{
						if ( damage >= 650 )
							messageId = 108;
						else
							messageId = 107;
					}
					else if ( instance.mGameSave[69] < 50 )
						messageId = 106;
					else
						messageId = 118;
				}
				else
				{
					messageId = 104;
					if ( failed == true )
					{
						if ( damage >= 650 )
							messageId = 105;
					}
					else if ( bonusFlag == false && ( mGameSave[35 + ( instance.mGameSave[67] )] & 0x01 ) == 0 )
						messageId = 103;
					else if ( instance.mGameSave[69] < 10 )
						messageId = 102;
				}
				if ( ( ( ( instance.mGameSave[65] == 0 ) && ( instance.mGameSave[67] >= 14 ) ) && ( rank >= 0 ) ) )
					setSoftKeys( softKeyFrames[1], softKeyFrames[0] );
				else
					setSoftKeys( softKeyFrames[1], softKeyFrames[2] );
			}
			// Lines are wrapped to 176 pixels less the width of "@".
			resultLines = wrapText( getString( messageId ), 176 - getStringWidth( "@" ), 2 );
		}
		if ( resultMode == 1 )
		{
			setSoftKeys( softKeyFrames[1], softKeyFrames[0] );
		}
		if ( resultMode == 3 )
		{
			setSoftKeys( softKeyFrames[0], softKeyFrames[0] );
		}
		else
			writeRecord( "S", mGameSave, 61 );
	}

	private void updateTick()
	{
		// Setup returns before keys are read, so a key held during loading cannot skip the
		// message.
		if ( resultMode == 2 && mInitialized == false )
		{// 画面初期化
			startLoading();
			resetGame();
			reset();
			setSoftKeys( softKeyFrames[1], softKeyFrames[0] );
			mInitialized = true;
			return;
		}
		else
			if ( resultMode == 3 )
			{
				setState( 2 );
				return;
			}
			else
				if ( ( mKeyEvents & 1342177296 ) != 0 )
				{// 确定键执行的操作
					if ( ( resultMode == 2 ) && ( mInitialized == true ) )
					{
						setSoftKeys( softKeyFrames[8], softKeyFrames[0] );
						mKeyEvents = 0;
						active = false;
						setState( 4 );
						softKeyOffsetY = -18;
						return;
					}
					else
						if ( resultMode == 1 )
						{
							// Both totals are read as signed 16-bit values. The best total is
							// replaced when the run total is lower or no best is stored yet. The
							// run counters are then zeroed.
							if ( ( ( short )( ( instance.mGameSave[27] & 0xff ) | ( ( instance.mGameSave[28] & 0xff )
							<< 8 ) ) ) < ( ( short )( ( ( instance.mGameSave[29] & 0xff ) | ( ( instance.mGameSave[30] & 0xff )
							<< 8 ) ) ) )
							|| ( ( short )( ( ( instance.mGameSave[29] & 0xff ) | ( ( instance.mGameSave[30] & 0xff )
							<< 8 ) ) ) ) == 0 )
							{
								instance.mGameSave[29] = (byte)( ( ( short )( ( instance.mGameSave[27] & 0xff )
								| ( ( instance.mGameSave[28] & 0xff ) << 8 ) ) ) & 0xff );
								instance.mGameSave[30] = (byte)( ( ( short )( ( instance.mGameSave[27] & 0xff )
								| ( ( instance.mGameSave[28] & 0xff ) << 8 ) ) ) >> 8 & 0xff );
							}
							instance.mGameSave[4] = 0;
							instance.mGameSave[27] = 0;
							instance.mGameSave[28] = 0;
							instance.mGameSave[57] = 0;
							setState( 2 );
							return;
						}
						else
							if ( resultMode == 0 )
							{
								if ( instance.mGameSave[59] == 0 && ( instance.mGameSave[65] != 3 ) )
									if ( failed == false && rank >= 0 && lowScore == false )
									{
										// Finishing level 14 with slot 65 at 0 opens mode 1. Other
										// passes with slot 65 at 0 step to the next level's
										// message in mode 2.
										if ( ( instance.mGameSave[65] == 0 ) && ( instance.mGameSave[67] == 14 ) )
										{
											resultMode = 1;
											enterMode( 1 );
										}
										else
											if ( instance.mGameSave[65] == 0 )
											{
												instance.mGameSave[67]++;
												enterMode( 2 );
											}
											else
											{
												setState( 2 );
												return;
											}
									}
									else
										enterMode( 2 );
								else
								{
									instance.mGameSave[59] = 0;
									clearMessage();
									if ( instance.mGameSave[65] == 3 )
									{
										setState( 2 );
										return;
									}
									else
										enterMode( 2 );
								}
							}
				}
		// Bit 29 comes from code 21. This check still runs in a tick where a confirm branch did
		// not return. It leaves the result screen except after a ranked pass at level 14 or above.
		if ( ( ( mKeyEvents & 536870912 ) ) != 0 )
		{// 返回键执行的操作
			if ( ( resultMode == 0 )
			&& !( ( instance.mGameSave[65] == 0 )
			&& ( instance.mGameSave[67] >= 14 )
			&& ( rank >= 0 )
			&& ( instance.mGameSave[59] == 0 ) ) )
			{
				if ( instance.mGameSave[59] != 0 )
				{
					instance.mGameSave[59] = 0;
				}
				setState( 2 );
			}
		}
	}
}
