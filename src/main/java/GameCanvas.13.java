import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener{
	
	private static int state;
	private static int previousState;
	private static boolean paused;
	private static long lastTick;
	private static Image bufferImage;
	private static byte[][] frameData;
	private static byte[] frameBytes;
	private static byte[] paletteData;
	private static int viewX;
	private static int viewY;
	private static Image[] images;
	private static short mapHeight;
	private static int cameraX;
	private static int cameraY;
	private static int targetX;
	private static int targetY;
	private static int scrollStep;
	private static int focusIndex = -1;
	private static Actor[] actors;
	private static short[][][] shapeTable = null;
	private static int[] primitiveIds;
	private static int[][] anchorTable = { { 16, 144, 0, -1, 146, 18 }, { 64, 128, -1, 66 } };
	private static boolean sceneStarted = false;
	private static boolean sceneFinished = false;
	private static int pendingScene = -1;
	private static byte[][][][] eventTable;
	private static byte[][][][] scriptTable;
	private static byte[] sceneStates;
	private static int sceneIndex;
	private static int[] scriptCursor;
	private static boolean[] sceneDone;
	private static byte[] pendingScript = null;
	private static byte ruleCount = 0;
	private static byte[] rules = new byte[15];
	private static byte pairCount = 0;
	private static byte[][] pairs = new byte[5][6];
	private static byte[] scriptCode = null;
	private static boolean[] timerActive = new boolean[3];
	private static long[] timerClock = new long[3];
	private static long[] slotEndTimes = new long[3];
	private static long elapsedMs = 0L;
	private static byte[][] stageData = null;
	private static byte[] itemUses = new byte[10];
	private static Actor[] units = null;
	private static short[][] list = null;
	private static byte idColumn = -1;
	private static boolean eventRunning = false;
	private static boolean eventPaused = false;
	private static byte[][][][] tileRules;
	private static byte[] tileIds;
	private static byte[][][] spriteData;
	private static byte[] spriteIds;
	private static byte[][] layerData;
	private static byte[][][] layerTable;
	private static byte[][] layerRows;
	private static byte[] layerIds;
	private static boolean[] layerFlags;
	private static int[] layerValues;
	private static Actor selectedActor = null;
	private static Actor[] extraActors;
	private static byte activeTeam = 0;
	private static boolean dialogOpen = false;
	private static int[] objectStates = new int[50];
	private static int[] auxStates = new int[14];
	
	/**
	 * The low byte of packed picks the unit variant and the high byte the table group. Returns
	 * true once a unit matching variant and id is found, even when nothing changes, or for ids
	 * 13..99; false otherwise.
	 */
	private static boolean applyAction(short packed, short id, byte mode, short value){
		int slot = packed & 0xff;
		int group = packed >> 8 & 0xff;
		selectTable((byte)group);
		byte chain = (byte)encodeIndex(group, mode);
		byte[] buffer = { 0, 0, 0, 0 };
		if(units != null && chain != -1){
			for(int k = 0; k < units.length; k++){
				if(units[k] != null){
					if(units[k].getVariant() == slot){
						if(list[k][idColumn] == id){
							Actor actor = units[k];
							// A mode 1 change is applied only when the unit has no animation or it
							// is not playing; otherwise the call still returns true with the
							// stored value unchanged.
							if(mode != 1 || actor.animation == null || actor.animation != null && !actor.animation.isPlaying()){
								// Writing the same value again is a no-op, so a repeated command
								// does not replay the animation or move the unit.
								if(list[k][chain] != value){
									list[k][chain] = value;
									short i = value;
									byte b = mode;
									Actor actor2 = actor;
									switch(b){
									case 1:
										if(i == 1){
											actor2.setActive( true );
											actor2.animation.shift( 100 );
											handleKey( actor2, (short)2 );
										}
										else if(i == 0){
											actor2.syncSprite();
											actor2.setActive( false );
											// The animation is set to its last frame before the
											// shift is reversed, and occupancy is cleared before
											// the unit moves one tile along y.
											actor2.animation.setFrame( actor2.animation.getFrameCount() - 1 );
											actor2.animation.shift( -100 );
											clearOccupancy( actor2 );
											actor2.moveTo( actor2.tileX, actor2.tileY + 1 );
											handleKey( actor2, (short)2 );
										}
										break;
									default:
										break;
									}
								}
							}
							return true;
						}
					}
				}
			}
		}
		// other commands: update one bit field of the packed state word
		int num;
		if(id > 0xc && id < 100){
			short i = value;
			byte b = mode;
			// Ids start at 13, so id 13 maps to objectStates[0].
			num = id - 13;
			switch(b){
			case 1:
				// Mode 1 sets flag bit 31 and a 5-bit value in bits 26..30, keeping the other
				// fields. Mode 2 sets flag bit 25 and a 3-bit value in bits 22..24, e.g. value 5
				// gives 101 there. Mode 3 sets flag bit 21 and a 13-bit value in bits 8..20. Bits
				// 0..7 are always kept.
				objectStates[num] = -2147483648 | (i & 0x1f) << 26 | (objectStates[num] >> 25 & 0x1 & 0x1) << 25 | (objectStates[num] >> 22 & 0x7 & 0x7) << 22 | (objectStates[num] >> 21 & 0x1 & 0x1) << 21 | (objectStates[num] >> 8 & 0x1fff & 0x1fff) << 8 | (objectStates[num] >> 7 & 0x1 & 0x1) << 7 | objectStates[num] & 0x7f & 0x7f;
				break;
			case 2:
				objectStates[num] = (objectStates[num] >> 31 & 0x1 & 0x1) << 31 | (objectStates[num] >> 26 & 0x1f & 0x1f) << 26 | 0x2000000 | (i & 0x7) << 22 | (objectStates[num] >> 21 & 0x1 & 0x1) << 21 | (objectStates[num] >> 8 & 0x1fff & 0x1fff) << 8 | (objectStates[num] >> 7 & 0x1 & 0x1) << 7 | objectStates[num] & 0x7f & 0x7f;
				break;
			case 3:
				objectStates[num] = (objectStates[num] >> 31 & 0x1 & 0x1) << 31 | (objectStates[num] >> 26 & 0x1f & 0x1f) << 26 | (objectStates[num] >> 25 & 0x1 & 0x1) << 25 | (objectStates[num] >> 22 & 0x7 & 0x7) << 22 | 0x200000 | (i & 0x1fff) << 8 | (objectStates[num] >> 7 & 0x1 & 0x1) << 7 | objectStates[num] & 0x7f & 0x7f;
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * focusIndex must point at an existing actor with an animation; its starting value is -1.
	 */
	private static void resetCurrentUnit(){
		dialogOpen = true;
		actors[focusIndex].syncSprite();
		actors[focusIndex].speedX = 0;
		actors[focusIndex].speedY = 0;
		int t = actors[focusIndex].animation.getBaseFrame();
		actors[focusIndex].animation.setFrame(t);
		actors[focusIndex].animation.stop();
	}
	
	private static void clearRows(byte[][] bytes){
		if(bytes != null){
			for(int i = 0; i < bytes.length; i++){
				bytes[i] = null;
			}
		}
	}
	
	/**
	 * Nested arrays are cleared before their owners are dropped, and then the collector is
	 * requested. Object and auxiliary states start again at zero.
	 */
	private static void releaseStage(){
		if(stageData != null){
			for(int i = 0; i < stageData.length; i++){
				stageData[i] = null;
			}
			stageData = null;
		}
		if(eventTable != null){
			for(int i = 0; i < eventTable.length; i++){
				for(int j = 0; j < eventTable[i].length; j++){
					clearRows(eventTable[i][j]);
				}
				eventTable[i] = null;
			}
			eventTable = null;
		}
		if(scriptTable != null){
			for(int i = 0; i < scriptTable.length; i++){
				for(int j = 0; j < scriptTable[i].length; j++){
					clearRows(scriptTable[i][j]);
				}
				scriptTable[i] = null;
			}
			scriptTable = null;
		}
		rules = null;
		sceneStates = null;
		scriptCursor = null;
		sceneDone = null;
		pendingScript = null;
		scriptCode = null;
		sceneStarted = false;
		sceneFinished = false;
		pendingScene = -1;
		if(tileRules != null){
			for(int i = 0; i < tileRules.length; i++){
				if(tileRules[i] != null){
					for(int j = 0; j < tileRules[i].length; j++){
						if(tileRules[i][j] != null){
							for(int k = 0; k < tileRules[i][j].length; k++){
								tileRules[i][j][k] = null;
							}
							tileRules[i][j] = null;
						}
					}
					tileRules[i] = null;
				}
			}
			tileRules = null;
		}
		tileIds = null;
		if(spriteData != null){
			for(int i = 0; i < spriteData.length; i++){
				if(spriteData[i] != null){
					for(int j = 0; j < spriteData[i].length; j++){
						spriteData[i][j] = null;
					}
					spriteData[i] = null;
				}
			}
			spriteData = null;
		}
		spriteIds = null;
		if(layerData != null){
			for(int i = 0; i < layerData.length; i++){
				layerData[i] = null;
			}
			layerData = null;
		}
		if(layerTable != null){
			for(int i = 0; i < layerTable.length; i++){
				if(layerTable[i] != null){
					for(int j = 0; j < layerTable[i].length; j++){
						layerTable[i][j] = null;
					}
					layerTable[i] = null;
				}
			}
			layerTable = null;
		}
		if(layerRows != null){
			for(int i = 0; i < layerRows.length; i++){
				layerRows[i] = null;
			}
			layerRows = null;
		}
		layerIds = null;
		layerFlags = null;
		extraActors = null;
		layerValues = null;
		selectedActor = null;
		eventRunning = false;
		eventPaused = false;
		objectStates = new int[50];
		auxStates = new int[14];
		if(shapeTable != null){
			for(int i = 0; i < shapeTable.length; i++){
				if(shapeTable[i] != null){
					for(int k = 0; k < shapeTable[i].length; k++){
						shapeTable[i][k] = null;
					}
				}
			}
		}
		shapeTable = null;
		primitiveIds = null;
		System.gc();
	}
	
	private static byte[] readByteArray(DataInputStream dis) throws IOException{
		// The length prefix is one unsigned byte, so 0..255 bytes; 0 yields an empty array.
		int len = dis.readUnsignedByte();
		Object obj = new byte[len];
		for(int i = 0; i < len; i++){
			byte r = (byte)dis.readUnsignedByte();
			( (byte[])obj )[i] = r;
		}
		return (byte[])obj;
	}
	
	private static void writeShort(byte[] cmdData, int i, int d){
		cmdData[i] = (byte) ( d >> 8 );
		cmdData[i + 1] = (byte) d;
	}
	
	private static short readShortAt(byte[] cmdData, int i){
		// Big-endian and sign-extended, e.g. bytes 0xFF 0xFE give -2.
		return (short) ( ( cmdData[i] & 0xff ) << 8 | ( cmdData[i + 1] & 0xff ) );
	}
	
	// mode 0 needs every condition to hold, mode 1 any of them
	private static boolean checkConditions(int i){
	    boolean h = false;
		boolean c;
		if(i == 0)
			c = true;
		else
			c = false;
		if(i == 0)
			scriptCode = scriptTable[sceneIndex][scriptCursor[sceneIndex]][4];
		else if(i == 1)
			scriptCode = scriptTable[sceneIndex][scriptCursor[sceneIndex]][5];
		int index = 0;
		
		byte condNum = scriptCode[index];
		
		
		index++;
        
		for(byte n = 0; n < condNum; n++){
			// Byte 0 holds the condition count. One byte is skipped before every condition type,
			// so the first type sits at index 2.
			byte type = scriptCode[++index];
			index++;
			// A type with no case reads no payload and keeps the previous result in h, which then
			// shifts how later conditions are read.
			switch(type){
			case 0x00:{
				short n5 = readShortAt( scriptCode, index );
				index += 2;
				byte ti = scriptCode[index];
				index++;
				// Target time is the stored seconds in ms plus the slot's end time, e.g. 3 s with
				// slotEndTimes 2000 gives 5000. Once reached, the timer stops and its end time
				// returns to 0.
				elapsedMs = n5 * 1000 + slotEndTimes[ti];
				
				h = false;
				if(timerClock[ti] >= elapsedMs){
					stopTimer( ti );
					h = true;
				}
			}
				break;
			case 0x01:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				h = hasRule( (byte)6, (byte)w, (byte)0 );
			}
				break;
			case 0x02:{
				short w2 = readShortAt( scriptCode, index );
				index += 2;
				short n7 = readShortAt( scriptCode, index );
				index += 2;
				byte code = (byte)( w2 >> 8 );
				byte n8 = (byte)w2;
				byte n9 = (byte)n7;
				h = hasRule( code, n8, n9 );
			}
				break;
			case 0x03:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				byte code = (byte)( w >> 8 );
				byte v = (byte)w;
				h = hasRule( code, v, (byte)0 );
			}
				break;
			// unit inside area check
			case 0x04:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				byte startX = scriptCode[index];
				index++;
				byte startY = scriptCode[index];
				index++;
				byte team = scriptCode[index];
				index++;
				byte width = scriptCode[index];
				index++;
				byte height = scriptCode[index];
				index++;
				// A width or height of -1 counts as one tile.
				if(width == -1){
					width = 1;
				}
				if(height == -1){
					height = 1;
				}
				int unit = w & 0xff;
				// A missing unit counts as satisfying the check.
				if(actors[unit] == null){
					h = true;
				}
				else{
					// pixel positions, 22 pixels per tile
					int px = actors[unit].tileX * 22 + actors[unit].offsetX;
					int py = ( mapHeight - actors[unit].tileY - 1 ) * 22 - actors[unit].offsetY;
					// Bounds are inset from the tile edges, e.g. startX 2 and width 1 give 51..58
					// in x.
					int left = startX * 22 + 7;
					int right = ( startX + width - 1 ) * 22 + 14;
					int top = ( mapHeight - startY - 1 ) * 22 - 14;
					int bottom = ( mapHeight - ( startY - height - 1 ) - 1 ) * 22 - 7;
					// Only the active team can satisfy the area check.
					h = activeTeam == team && px >= left && px <= right && py >= top && py <= bottom;
				}
			}
				break;
			case 0x05:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				h = findIndex( w, primitiveIds, 0 ) != -1;
			}
				break;
			case 0x06:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				short n12 = readShortAt( scriptCode, index );
				index += 2;
				short n13 = readShortAt( scriptCode, index );
				index += 2;
				short n14 = (short)( w >> 8 & 0xff );
				short n15 = (short)( (short)w & 0xff );
				h = hasPair( n14, n15, n12, (short)6, n13 );
			}
				break;
			case 0x09:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				short n3 = readShortAt( scriptCode, index );
				index += 2;
				h = hasPair( (short)6, w, (short)0, (short)6, n3 );
			}
				break;
			default:
				break;
			}
			// In mode 0 every condition is still read even after one fails. Mode 1 returns on the
			// first success.
			if(i == 0)
				c = c && h;
			else{
				if(h)return true;
				c = c || h;
			}
			// c can only be true here in mode 0, so uses are counted only for all-of checks.
			if(c){
				itemUses[type]++;
			}
		}
		return c;
	}
	

	
	private static boolean hasRule(byte i, byte op, byte s){
		if(findRule( i, op, s )){
			return true;
		}
		return false;
	}
	
	private static boolean findRule(byte m, byte op, byte v){
		for(int i = 0; i < ruleCount; i++){
			if(rules[i * 3] == m && rules[i * 3 + 1] == op && rules[i * 3 + 2] == v){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pairs match in either stored order; the other side is always compared with 6, v4 and 0.
	 */
	private static boolean hasPair(short v, short val2, short v2, short v3, short v4){
		for(int i = 0; i < pairCount; i++){
			if(pairs[i][0] == v && pairs[i][1] == val2 && pairs[i][2] == v2 && pairs[i][3] == 6 && pairs[i][4] == v4 && pairs[i][5] == 0){
				return true;
			}
			if(pairs[i][0] == 6 && pairs[i][1] == v4 && pairs[i][2] == 0 && pairs[i][3] == v && pairs[i][4] == val2 && pairs[i][5] == v2){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each rule takes 3 bytes, and duplicates are not added. The table grows by 15 bytes, room for
	 * 5 more rules.
	 */
	private static void addRule(byte m, byte op, byte s){
		if(!findRule( m, op, s )){
			if(ruleCount >= rules.length / 3){
				byte[] v14 = new byte[rules.length + 15];
				System.arraycopy( rules, 0, v14, 0, rules.length );
				rules = v14;
			}
			rules[ruleCount * 3] = m;
			rules[ruleCount * 3 + 1] = op;
			rules[ruleCount * 3 + 2] = s;
			ruleCount++;
		}
	}
	
	/**
	 * A pair already stored in either order is skipped. Beyond 5 pairs, new pairs are dropped.
	 */
	private static void addPair(byte mae, byte c, byte csi, byte ret, byte rsi){
		for(int i = 0; i < pairCount; i++){
			if(pairs[i][0] == mae && pairs[i][1] == c && pairs[i][2] == csi){
				if(pairs[i][3] == 6 && pairs[i][4] == rsi && pairs[i][5] == 0){
					return;
				}
			}
			else if(pairs[i][3] == mae && pairs[i][4] == c && pairs[i][5] == csi){
				if(pairs[i][0] == 6 && pairs[i][1] == rsi && pairs[i][2] == 0){
					return;
				}
			}
		}
		if(pairCount < 5){
			pairs[pairCount][0] = mae;
			pairs[pairCount][1] = c;
			pairs[pairCount][2] = csi;
			pairs[pairCount][3] = 6;
			pairs[pairCount][4] = rsi;
			pairs[pairCount][5] = 0;
			pairCount++;
		}
	}
	
	private static void stopTimer(byte index){
		if(timerActive[index]){
			timerActive[index] = false;
			slotEndTimes[index] = 0L;
		}
	}
	
	/**
	 * Unused rule slots hold -1 in all three bytes. This must run before rules are used after
	 * releaseStage, which sets rules to null.
	 */
	private static void resetRules(){
		rules = new byte[15];
		for(int i = 0; i < 5; i++){
			rules[i * 3] = -1;
			rules[i * 3 + 1] = -1;
			rules[i * 3 + 2] = -1;
		}
		ruleCount = 0;
		for(int i = 0; i < 5; i++){
			pairs[i][0] = -1;
			pairs[i][1] = 0;
			pairs[i][2] = 0;
			pairs[i][3] = -1;
			pairs[i][4] = 0;
			pairs[i][5] = 0;
		}
		pairCount = 0;
	}
	
	private static void loadRuleTable(){
		DataInputStream dis = null;
		try{
			int n2;
			// Layout: a skipped short, an entry count, then per entry a skipped short, a short id
			// kept only as its low byte, and a group count. Each group has a record count, and
			// each record a length byte that counts itself.
			dis = openResource( "z3" );
			dis.readShort();
			n2 = dis.readUnsignedByte();
			tileRules = new byte[n2][][][];
			tileIds = new byte[n2];
			for(int n3 = 0; n3 < n2; n3++){
				int n4;
				dis.readShort();
				short n5 = dis.readShort();
				n4 = dis.readUnsignedByte();
				tileRules[n3] = new byte[n4][][];
				tileIds[n3] = (byte)n5;
				for(int n6 = 0; n6 < n4; n6++){
					int n7;
					n7 = dis.readUnsignedByte();
					tileRules[n3][n6] = new byte[n7][];
					for(int n8 = 0; n8 < n7; n8++){
						int n9;
						n9 = dis.readUnsignedByte();
						tileRules[n3][n6][n8] = new byte[n9 - 1];
						readFully( dis, tileRules[n3][n6][n8], 0, n9 - 1 );
						// In records whose first byte is 1, byte 3 is lowered by one on load.
						if(tileRules[n3][n6][n8][0] == 1){
							tileRules[n3][n6][n8][3]--;
						}
					}
				}
			}
			dis.close();
			return;
		}
		catch(Exception ex){
			return;
		}
	}
	
	private static void loadSpriteTable(){
		DataInputStream dis = null;
		try{
			int n2;
			// Same layout as the rule table, but the entry header starts with one skipped byte
			// instead of a short.
			dis = openResource( "z4" );
			dis.readShort();
			n2 = dis.readUnsignedByte();
			spriteData = new byte[n2][][];
			spriteIds = new byte[n2];
			for(int n3 = 0; n3 < n2; n3++){
				int n4;
				dis.readUnsignedByte();
				short n5 = dis.readShort();
				n4 = dis.readUnsignedByte();
				spriteIds[n3] = (byte)n5;
				spriteData[n3] = new byte[n4][];
				for(int n6 = 0; n6 < n4; n6++){
					int n7;
					n7 = dis.readUnsignedByte();
					spriteData[n3][n6] = new byte[n7 - 1];
					readFully( dis, spriteData[n3][n6], 0, n7 - 1 );
				}
			}
			dis.close();
			return;
		}
		catch(Exception ex2){
			return;
		}
	}
	
	private static int findTileIndex(int v){
		for(int i = 0; i < tileIds.length; i++){
			if(tileIds[i] == v){
				return i;
			}
		}
		return -1;
	}
	
	private static int findSpriteIndex(int v){
		for(int i = 0; i < spriteIds.length; i++){
			if(spriteIds[i] == v){
				return i;
			}
		}
		return -1;
	}
	
	private static int findUnitIndex(short id, Actor[] actor){
		if(actor != null){
			for(int i = 0; i < actor.length; i++){
				// Unit ids combine type and variant, e.g. type 2 and variant 5 give 0x205.
				if(actor[i] != null && ( actor[i].getType() << 8 ) + actor[i].getVariant() == id){
					return i;
				}
			}
		}
		return -1;
	}
	
}
