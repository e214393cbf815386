/*
 * Fetches the game config from the server on whatever thread runs it, and passes either the data
 * or the error message to the owning ConfigLoader's saveConfig.
 */
package com.netease.mpay;

class ConfigLoadTask implements Runnable {
    final ConfigLoader owner;

    ConfigLoadTask(ConfigLoader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Once the activity is finishing or absent, the network call is skipped and nothing is
        // saved.
        if (!owner.isActivityGone()) {
            try {
                NeteaseApiClient client = new NeteaseApiClient(owner.activity, owner.productId);
                NeteaseApiClient.GameConfig result = client.fetchGameConfig();
                owner.saveConfig((new ResultHolder.Result<NeteaseApiClient.GameConfig>()).withData(result));
            }
            catch (NeteaseApiClient.ApiException e) {
                ErrorLogger.logException(e);
                owner.saveConfig((new ResultHolder.Result<NeteaseApiClient.GameConfig>()).withError(e.getErrorMessage()));
            }
        }
    }
}
