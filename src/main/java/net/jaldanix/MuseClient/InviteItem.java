package net.jaldanix.MuseClient;

/** A friend invitation: the inviter's nickname and e-mail (roleId), and the invitation's oid. */
public class InviteItem {
	private String m_strNickName;
	private String m_strEmail;
	private int m_nID;

	public InviteItem(String nickName, String email, int id) {
		m_strNickName = nickName;
		m_strEmail = email;
		m_nID = id;
	}

	public String getNickName() {
		return m_strNickName;
	}

	public String getEmail() {
		return m_strEmail;
	}

	public int getID() {
		return m_nID;
	}
}
