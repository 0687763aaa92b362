/**
 * Runs a background loop that drives the client while mudclient.running is set and the client's
 * run state is 1. Each pass interacts with the target found for targetId, pauses for the chosen
 * delay, then checks fatigue and stat 3. When fatigue reaches the limit, it uses item 1263, or
 * clears mudclient.running with a stop reason if the item is not held. When stat 3 is more than 12
 * below its maximum and eating is on, it uses item 373, or stops once that stat is under 5. The
 * restHandled and healHandled flags skip each check while they stay set.
 */
class ConnectionWatchdog extends Thread {
    private final mudclient client;

    public final void run() {
        while (mudclient.running && mudclient.getRunState(client) == 1) {
            int target = client.findTarget(client.targetId);
            if (target != -1 && !client.isBusy()) {
                client.interact(target);
            }
            try {
                // The setting is compared with == against StringTable entries, and a setting
                // matching none of them gives no pause in this pass.
                if (mudclient.getDelaySetting(client) == StringTable.instance.get(1965)) {
                    Thread.sleep(500L);
                } else if (mudclient.getDelaySetting(client) == StringTable.instance.get(1959)) {
                    Thread.sleep(1000L);
                } else if (mudclient.getDelaySetting(client) == StringTable.instance.get(3659)) {
                    Thread.sleep(1500L);
                } else if (mudclient.getDelaySetting(client) == StringTable.instance.get(3665)) {
                    Thread.sleep(2000L);
                }
            } catch (InterruptedException e) {
                client.handleInterrupt();
            }
            if (!client.restHandled && client.getFatigue() >= mudclient.getFatigueLimit(client)) {
                if (mudclient.countItem(client, 1263) > 0) {
                    // The item is used only after waiting, in 1-second steps, until the client is
                    // no longer busy.
                    while (client.isBusy()) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            client.handleInterrupt();
                        }
                    }
                    client.useItem(1263);
                    client.restHandled = true;
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                        client.handleInterrupt();
                    }
                } else {
                    mudclient.running = false;
                    mudclient.stopReason = StringTable.instance.get(1970);
                    client.restHandled = true;
                    client.showMessage(StringTable.instance.get(3671));
                }
            }
            if (!client.healHandled && mudclient.getMaxStats(client)[3] - mudclient.getCurrentStats(client)[3] > 12 && mudclient.isEatingEnabled(client)) {
                if (mudclient.countItem(client, 373) > 0) {
                    while (client.isBusy()) {
                        try {
                            if (mudclient.getEatDelaySetting(client) == StringTable.instance.get(1959)) {
                                Thread.sleep(1000L);
                            } else if (mudclient.getEatDelaySetting(client) == StringTable.instance.get(3665)) {
                                Thread.sleep(2000L);
                            } else if (mudclient.getEatDelaySetting(client) == StringTable.instance.get(3731)) {
                                Thread.sleep(3000L);
                            }
                        } catch (InterruptedException e) {
                            client.handleInterrupt();
                        }
                    }
                    client.useItem(373);
                    client.showMessage(StringTable.instance.get(3737));
                    client.healHandled = true;
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        client.handleInterrupt();
                    }
                } else if (mudclient.getCurrentStats(client)[3] < 5) {
                    mudclient.running = false;
                    mudclient.stopReason = StringTable.instance.get(1970);
                    client.healHandled = true;
                    client.showMessage(StringTable.instance.get(3760));
                }
            }
        }
    }

    /**
     * The thread starts as soon as the object is built, so client has to be assigned before start,
     * as it is here.
     */
    ConnectionWatchdog(mudclient client) {
        this.client = client;
        start();
    }
}
