/*
 * Runs one cluster-wide template synchronization pass, but only when the controller reports
 * synchronization as active. After a fixed delay it builds this member's AccountTree, ships a
 * small serializable task to every other cluster member to get theirs, and merges each reply into
 * the local tree one member at a time. Workflows are then refreshed. In every active run, whether
 * the merge succeeded or not, the portal GUI endpoint is asked to load all revision ids.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.servlet.PortalConnection;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TemplateSynchronizer implements Runnable {
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class _HOLDER {
        public static TemplateSynchronizer _INSTANCE = new TemplateSynchronizer();
    }

    private TemplateSynchronizer() {
    }

    public static TemplateSynchronizer getInstance() {
        return _HOLDER._INSTANCE;
    }
    
    /**
     * This task is sent to other members, so it must be Serializable; on the member that runs it,
     * call builds that member's AccountTree, and the result comes back here through the future.
     */
    private static class GetAccountTree implements Callable<AccountTree>, Serializable {
		private static final long serialVersionUID = 1L;
		
		@Override
		public AccountTree call() throws Exception {
			return new AccountTree();
		}		
	}

    @Override
    public void run () {
		if (BridgeGateController.getInstance().isSynchronizeActive().equalsIgnoreCase("TRUE")) {
    		try {
    			// Waits 30 seconds before doing anything else; an interrupt here is caught by the
    			// Exception handler below, which skips the merge but still runs the finally block.
    			Thread.sleep(30000);
        		Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SYNCH_ACTIVATED"));
        		
    			// With one member or fewer there is nobody to merge from, so only the refresh and
    			// the revision load run.
    			if (SystemManager.getServerClusterStats().size() > 1) {
    				AccountTree localAcctTree = new AccountTree();
    				Map<Member, Future<AccountTree>> remoteAccountTrees = SystemManager.executeOnOthers(new GetAccountTree());
    				for( Map.Entry<Member, Future<AccountTree>> remoteEntry : remoteAccountTrees.entrySet() ) {
        				try {
        					AccountTree remoteAccountTree = remoteEntry.getValue().get();
        	    			localAcctTree.synchronize(remoteAccountTree, remoteEntry.getKey());
        	    				
    					} catch (CancellationException | InterruptedException | ExecutionException e) {
    						Log.warn(getClass(), "Could not get template synchonization information from server: " 
    								+ remoteEntry.getKey());
    						Log.debug(getClass(), e);
    					}
        			}
    			}	
    			BridgeGateController.getInstance().refreshWorkflows();
    			
        		Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SYNCH_COMPLETED"));
    		} catch (Exception ex) {
    			Log.exception(getClass(), ex);
    		} catch (Error er) {
    			Log.error(getClass(), er.getMessage());
    		} finally {     			
    		    // always load all revision ids
    	        try {
    	        	BridgeGateController bc = BridgeGateController.getInstance();
    	        	String serverUrl = bc.serverUrl;
    	        	serverUrl = serverUrl + "/portal/gui";
					Log.debug( getClass(), "Attempting to load all revision ids from here: " + serverUrl);
					PortalConnection.sendRequest(serverUrl, "_LRID", new ArrayList<String>());
					Log.debug( getClass(), "Loading complete" );
				} catch (Exception e) {					 
					Log.debug( getClass(), e );
				} 
    		}
		}
    }
}
