/**
 * The state of one networked race, shared by GameCanvas (match) and NetworkThread (gameState).
 */
public final class GameData {
	public String[] playerNames = new String[4];
	public int playerCount = 0;
	public int selfIndex = 0;
	/** Player id and room id sent with every race request. */
	public String firstInfo = "";
	public String secondInfo = "";
	public String[] characterIds = { "", "", "", "" };
	public int[] positions = new int[4];
	public int[] lastPositions = new int[4];
	public int[] times = new int[4];
	public int finished = 0;
	public int bombsSent = 0;
	public StringBuffer bombTargets = new StringBuffer();
	/** Finishing order; rankingCount is the index of the last entry, -1 while none. */
	public String[] rankingNames = new String[4];
	public int[] rankingIndices = new int[4];
	public int rankingCount = -1;
	public boolean[] awarded = new boolean[4];
	public boolean resultReady = false;
	public boolean over = false;
	public boolean reported = false;
	/** Attacks waiting to stun this player, served from the last index down. */
	public int attackCount = 0;
	public int rowCount = 0;
	public int[] attackerIndices = new int[20];
	public String[] attackerNames = new String[20];
	public int[] attackerCharacters = new int[20];
	public int[] stunSeconds = new int[20];

	/**
	 * Reads the race-over reply: "0", then one (slot, name) pair per player in finishing order.
	 */
	public void applyResponse(String[] resp) {
		int count = 0;
		for (int i = 1; i + 1 < resp.length && count < 4; i += 2, count++) {
			rankingIndices[count] = Integer.parseInt(resp[i]);
			rankingNames[count] = resp[i + 1];
		}
		rankingCount = count - 1;
		resultReady = true;
		over = true;
	}
}
