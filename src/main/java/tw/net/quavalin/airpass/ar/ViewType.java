package tw.net.quavalin.airpass.ar;

/**
 * Separate from UIColorSetting.ViewType, which names color targets.
 */
public enum ViewType {
	/*Define type of view objects*/
	WebView,
	YouTube,
	Map;
}
