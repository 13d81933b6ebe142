/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the SCP
 * Hello message, which names the sender and its vendor.
 */
package se.fennevik.fast.scp.messages;

public class Hello {

	private String senderName;
	private String vendorId;

	public Hello() {
	}

	public Hello(String senderName, String vendorId) {
		this.senderName = senderName;
		this.vendorId = vendorId;
	}

	/** The vendor id followed by the package's implementation title and version, where known. */
	public static String getVendorIdWithImplementationTitleVersion(String vendorId, Package pkg) {
		StringBuilder str = new StringBuilder(vendorId);
		if (pkg != null && pkg.getImplementationTitle() != null)
			str.append('/').append(pkg.getImplementationTitle());
		if (pkg != null && pkg.getImplementationVersion() != null)
			str.append('/').append(pkg.getImplementationVersion());
		return str.toString();
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	@Override
	public String toString() {
		return "Hello[SenderName=" + senderName + ", VendorId=" + vendorId + "]";
	}
}
