public final class RecordData {
	public byte kind;
	public String title;
	public String description;
	public byte rarity;
	public byte level;
	public byte slot;
	public byte quality;
	public byte tier;
	public byte[] iconData;
	public byte[] flagsData;
	public short price;
	public boolean locked;
	public boolean equipped;
	public boolean hidden;
	public boolean unlocked;
	public boolean seen;
	/**
	 * Records start visible; every other flag starts false.
	 */
	public boolean visible = true;
}
