/*
 * Sends one text message on a thread started by the constructor, adding the RefCode application
 * property to the text when present. status reads 0 while sending, 2 after success and 1 after any
 * failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
    private String phone, message;
    public byte status = 0; 
    
    public SmsSender(String sPhone, String sMessage)	
    {
        // GameRegistry.locked stays true until run() ends either way; the canvas's show and hide
        // handlers do nothing while it is set.
        GameRegistry.locked = true;
        
        phone = sPhone;
        message = sMessage;
        (new Thread(this)).start();
    }
    public final void run()
    {
        MessageConnection connSms = null;
        try
        {            
            String refCode = GameMidlet.inst.getAppProperty("RefCode");
            
            String realMessage = message;
            // With RefCode set, the message is followed by a space and the code.
            if(refCode != null) realMessage += " "+refCode;
            
            connSms = (MessageConnection) Connector.open("sms://"+phone);
            TextMessage tmsg = (TextMessage) connSms.newMessage(MessageConnection.TEXT_MESSAGE);
		
            tmsg.setPayloadText(realMessage);
            connSms.send(tmsg);
		
            connSms.close();	

            status = 2;
            GameRegistry.locked = false;
        }     
        catch (Exception ex)
        {   
            status = 1;
            GameRegistry.locked = false;
            // connSms is still null if opening failed; the catch around close absorbs that.
            try { connSms.close(); } catch (Exception e) {}	
        }         
    }
}
