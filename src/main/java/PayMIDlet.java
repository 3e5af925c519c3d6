/*
 * A J2ME MIDlet that lets the user pick a game subscription length and an amount, confirm the
 * choice on a second screen, and then submit a purchase through the javax.microedition.payment
 * TransactionModule. The constructor builds the selection form and registers the MIDlet as both
 * the transaction listener and the command listener. commandAction drives navigation, and on Next
 * it stores the chosen indexes in fields so that the later Purchase step can map them to a feature
 * ID. When the module reports a result, processed shows an alert and returns to the selection
 * form, while History prints a summary of the latest past transaction to the console.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.payment.TransactionListener;
import javax.microedition.payment.TransactionModule;
import javax.microedition.payment.TransactionRecord;

public class PayMIDlet extends MIDlet implements TransactionListener, CommandListener {

    /**
     * Feature IDs are passed to process and matched again when reading history; they are
     * zero-based, so choice index n maps to ID n-1.
     */
    private final static int FEATURE_GAME_VERSION1 = 0;         // Feature 1 
	private final static int FEATURE_GAME_VERSION2 = 1;		    // Feature 2   		
	private final static int FEATURE_GAME_VERSION3 = 2;		    // Feature 3    
	private final static int FEATURE_GAME_VERSION4 = 3;		    // Feature 4 
	private final static int FEATURE_GAME_VERSION5 = 4;		    // Feature 5

  
    /**
     * Set on Next from the selected choice indexes; index 0 is the "Select ..." prompt, so a
     * stored value is at least 1.
     */
    private int subscriptionIndex;    // Index for Subscription
	private int amtIndex;             // Index for amount 


    // Command objects
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	private Command payCommand = new Command("Purchase", Command.ITEM, 1);
	private Command nextCommand = new Command("Next", Command.ITEM, 1);
    private Command confirmCommand = new Command("Confirm", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.EXIT, 0);
    private Command historyCommand = new Command("History", Command.ITEM, 2);


    // Payment module and UI objects
	private TransactionModule txnModule;
	private Display display;
	private ChoiceGroup subscriptionChoice;
	private ChoiceGroup amtChoice;
	private Form selForm;

	/**
	 * Captured on Next just before switching to the confirm form, so Back returns to the selection
	 * form.
	 */
	private Displayable backPage;


   // Constructor, called once on startup.
	public PayMIDlet() {
		
		 try {
            // If construction throws, the exception is only printed and txnModule remains null,
            // while the UI below is still built.
            txnModule = new TransactionModule(this);
			System.out.println("txnModule created");
            // Registering the listener routes the outcome of each process call to processed below.
            txnModule.setListener(this);
		     } catch (Exception e) {
			System.out.println("txmodule " + e);
		}
		
           display = Display.getDisplay(this);
           
		
		   // Items used in the selection ChoiceGroup objects.
		   String[] subscriptionDescrs = {"Select Game Subscription","5 days", "10 days", "15 days", "20 days"};
	       String[] amtDescrs = {"Select amount","USD 05.00", "USD 10.00", "USD 15.00", "USD 20.00"};

           selForm = new Form("Please Select");

           // Construct ChoiceGroups and add them to the Form
		   subscriptionChoice = new ChoiceGroup("Game Subscription", ChoiceGroup.POPUP, subscriptionDescrs, null);
		   subscriptionChoice.setLayout(ChoiceGroup.LAYOUT_CENTER);
		   amtChoice = new ChoiceGroup("Amount", ChoiceGroup.POPUP, amtDescrs, null);
	       amtChoice.setLayout(ChoiceGroup.LAYOUT_CENTER);
		   selForm.append(subscriptionChoice);
		   selForm.append(amtChoice);

		// Add commands
		selForm.addCommand(exitCommand);
		selForm.addCommand(nextCommand);
        selForm.addCommand(historyCommand);
		selForm.setCommandListener(this);

		// Show the form
		display.setCurrent(selForm);
		
		}
	
	
	// startApp()
	public void startApp() {
	} 

	
	// pauseApp()
	public void pauseApp() {
	}


	// destroyApp
	public void destroyApp(boolean unconditional) {
		// Tells the platform the MIDlet has ended; reached from Exit through destroyApp(true).
		notifyDestroyed();
	} 

    //TransactionListener API
	public void processed(TransactionRecord record) { 
		 // Only states 0, 1 and 2 produce an alert; any other value is ignored.
		 switch( record.getState() ) {				//getState() returns an integer value 
		 case 0: { 
			 // notify the user that the Transaction has succeeded
             Alert processAlert = new Alert("PayMIDlet", "Payment successful\r\nThank you", null, AlertType.INFO); 
			 processAlert.setTimeout( 2000 ); 
			 // Passing selForm as the next screen makes the alert fall back to the selection form
			 // after 2000 ms, not to the confirm screen.
			 display.setCurrent( processAlert, selForm);
            break;
		 } 
		 case 1: {
			 // notify the user that the Transaction was not successful
             Alert processAlert = new Alert("PayMIDlet", "Transaction failed", null, AlertType.INFO); 
			 processAlert.setTimeout( 2000 ); 
			 display.setCurrent( processAlert, selForm );
            break;
		 } 
		 case 2: {
			 // notify the user that the Transaction was rejected
             Alert processAlert = new Alert("PayMIDlet", "Payment rejected", null, AlertType.INFO); 
			 processAlert.setTimeout( 2000 ); 
			 display.setCurrent( processAlert, selForm );
            break;
		 }   
		   default:
            break;
		 }
	}

	// CommandListener API
	public void commandAction(Command cmd, Displayable d) {
		
		// Selected feature and amount for the payment request.
		String selFeatureStr;
		int selFeatureInt = 0;
		int selAmtInt = 0; 
		
		// exit button handling
		if( cmd == exitCommand ) {
		   // Execution continues after this call, but none of the following branches match
		   // exitCommand, so nothing else runs.
		   destroyApp(true);
		}

      // Purchase button handling
		if( cmd == payCommand ) {
			// Maps the index saved on Next to the label used in the payment text; for example,
			// index 2 gives "10 days".
			switch(subscriptionIndex) {
                
				case 1:  selFeatureStr = "5 days";
						 selFeatureInt = FEATURE_GAME_VERSION1;
						 break;
                
				case 2:  selFeatureStr = "10 days"; 
						 selFeatureInt = FEATURE_GAME_VERSION2;
						 break;
                
				case 3:  selFeatureStr = "15 days"; 
						 selFeatureInt = FEATURE_GAME_VERSION3;
						 break;
                
				case 4:  selFeatureStr = "20 days"; 
						 selFeatureInt = FEATURE_GAME_VERSION4;
						 break;
                
				case 5:  selFeatureStr = "25 days"; 
						 selFeatureInt = FEATURE_GAME_VERSION5;
						 break;
                
				default: selFeatureStr = "5 days";
			}

			// For example, amount index 3 ("USD 15.00") gives feature ID 2, which the history
			// branch renders again as "USD 15.00".
			switch(amtIndex) {
				case 1:  selAmtInt = FEATURE_GAME_VERSION1;
						 break;
				case 2:  selAmtInt = FEATURE_GAME_VERSION2; 
						 break;
				case 3:  selAmtInt = FEATURE_GAME_VERSION3; 
						 break;
				case 4:  selAmtInt = FEATURE_GAME_VERSION4; 
						 break;
				case 5:  selAmtInt = FEATURE_GAME_VERSION5; 
						 break;
				default: selAmtInt = FEATURE_GAME_VERSION1;
			}

			// The feature ID sent to the payment module is taken from the selected amount
			try {
                       // The label's bytes go along as the payload; if process throws, the error
                       // is only printed and no alert is shown.
                       txnModule.process(selAmtInt, "Game Subscription Approval","You can buy a Game Subscription for " + selFeatureStr, selFeatureStr.getBytes()); 
				    } catch (Exception e) {
				    System.out.println(e.toString());
			         }
		}

		// Next button handling
		else if (cmd == nextCommand) {
			// Both popups must be moved off their prompt entry at index 0 before the confirm
			// screen is built.
			if ((subscriptionChoice.getSelectedIndex() != 0) && (amtChoice.getSelectedIndex() != 0)) {
			 Form confirmScrn = new Form("Confirm Transaction"); 
             confirmScrn.append("Feature - purchase Game Subscription");
			 // The indexes are kept in fields because Purchase fires later from the confirm form,
			 // when these choice groups are no longer on screen.
			 subscriptionIndex = subscriptionChoice.getSelectedIndex(); 
			 amtIndex = amtChoice.getSelectedIndex();  
			 confirmScrn.append("Do you confirm that you would like to purchase a Game Subscription "+
                          " for "+ subscriptionChoice.getString(subscriptionIndex) + "?");
			
			 // Add commands
             confirmScrn.addCommand(payCommand);
			 confirmScrn.addCommand(backCommand);
		     confirmScrn.setCommandListener(this);

			// For returning back
             backPage = display.getCurrent();
             display.setCurrent(confirmScrn);
			} 
			
			else {
                Alert errAlert = new Alert ("Selection Error", "Please select both Game Subscription and amount", null, AlertType.ERROR);
                errAlert.setTimeout(2000);
                // With no next screen given, the alert returns to the selection form once it times
                // out.
                display.setCurrent(errAlert);
			}
		}

   // Back button handling
	    if (cmd == backCommand) {  
           // Restores the screen saved on Next; this check is separate from the if/else chain
           // above.
           display.setCurrent(backPage); 
        }


	   // History button handling
	   if( cmd == historyCommand ) {
            // Requests at most one past record; a null result, an empty array or a null first
            // entry prints nothing.
            TransactionRecord[] record = txnModule.getPastTransactions(1);
			if (record != null && record.length > 0 && record[0] != null) {
				String history = ""; 
				String space = " ";
				String states = "";
				String feature; 
				String feature1 = "a Game Subscription of ";
				String quantity = "";
				String date = "on";
				Date time = new Date(); 
				String str;
                                 // An unknown state leaves the prefix empty, so the line starts
                                 // directly with the feature text.
                                 switch(record[0].getState()) {
				 case 0: states = "Suceeded --" + space; break;
				 case 1: states = "Failed --" + space; break; 
				 case 2: states = "Rejected --" + space; break;
				 default:
								} 
		                     history = states;

				
				// The feature ID is turned back into amount text, because Purchase sends the
				// amount-derived ID; an unmatched ID adds nothing to the line.
				switch(record[0].getFeatureID()) {
				 case FEATURE_GAME_VERSION1:   quantity = "USD 05.00" + space + date + space;
											  feature = feature1 + quantity;
											  history = history + feature; 
											  break;
				 case FEATURE_GAME_VERSION2:   quantity = "USD 10.00" + space + date + space;
											  feature = feature1 + quantity;
											  history = history + feature; 
											  break; 
				 case FEATURE_GAME_VERSION3:     quantity = "USD 15.00" + space + date + space;
											  feature = feature1 + quantity;  
											  history = history + feature; 
											  break; 
				 case FEATURE_GAME_VERSION4:    quantity = "USD 20.00" + space + date + space;
											  feature = feature1 + quantity;  
											  history = history + feature; 
											  break;
				 case FEATURE_GAME_VERSION5:    quantity = "USD 25.00" + space + date + space;
											  feature = feature1 + quantity;  
											  history = history + feature; 
											  break;
				}
                                // The finished timestamp is in milliseconds since the epoch, which
                                // is the unit Date.setTime expects.
                                time.setTime(record[0].getFinishedTimestamp()); 
				str = time.toString(); 
				// The default Date text ends with "hh:mm:ss zone yyyy", so cutting at the last
				// colon keeps the time up to the minutes and drops the seconds, zone and year.
				str = str.substring(0, str.lastIndexOf(':')); 
				// The summary goes only to standard output and is never shown on the device
				// screen.
				System.out.println(history + str);
			}  
		}
	}
}
