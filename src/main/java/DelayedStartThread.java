/**
 * Starts itself on construction; run clears mudclient.started, waits two seconds, sets the flag,
 * runs the client's loader and logs before and after.
 */
class DelayedStartThread extends Thread {

	private final mudclient client;

	public final void run() {
		mudclient.started = false;
		client.log(StringTable.instance.get(3793));
		// wait two seconds before running the loader
		try {
			Thread.sleep(2000L);
		} catch(InterruptedException _ex) {
		}
		// Reached even when the sleep is interrupted.
		mudclient.started = true;
		client.loader.run();
		client.log(StringTable.instance.get(3818));
	}

	DelayedStartThread(mudclient client) {
		this.client = client;
		start();
	}
}
