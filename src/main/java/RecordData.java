/**
 * Plain holder for one record: kind, texts, byte grades, two reward arrays, reward money and
 * status flags; visible starts true.
 */
public final class RecordData {
	public byte kind;
	public String title;
	public String description;
	public byte rarity;
	public byte level;
	public byte slot;
	public byte quality;
	public byte tier;
	public byte[] rewardItemIds;
	public byte[] rewardItemCounts;
	public short rewardMoney;
	public boolean offered;
	public boolean accepted;
	public boolean hidden;
	public boolean completed;
	public boolean met;
	public boolean visible = true;
}
