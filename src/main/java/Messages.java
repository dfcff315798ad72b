// Texts of the ad browser's screens.
final class Messages {
	static final String errorTitle = "Error";
	static final String errorText = "The ad server could not be reached.";
	static final String loading = "Loading...";
}
