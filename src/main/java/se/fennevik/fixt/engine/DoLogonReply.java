/*
 * Holds the values of a logon reply as a plain mutable bean with no checks. The primitive fields
 * default to zero until set, while the two boxed fields stay null, so a reader can tell an unset
 * value from zero. Nothing here copies or validates what the setters receive, and toString is the
 * only method that reads every field at once.
 */
package se.fennevik.fixt.engine;

class DoLogonReply{
    
    private int Action;
    
    private String RemoteName;
    
    private int ResetSeqNumFlag;
    
    private long RemoteNextExpectedMsgSeqNum;
    
    /**
     * Boxed, so null means the value was never set, and unboxing a null result into a long throws
     * NullPointerException.
     */
    private Long LocalNextExpectedMsgSeqNum;
    
    /**
     * Boxed like the field above, so a null getter result must be checked before it is unboxed to
     * an int.
     */
    private Integer LogoutSessionStatus;
    
    public DoLogonReply(){
        //empty
    }

    public int getAction(){
        return Action;
    }

    public void setAction(int Action){
        this.Action = Action;
    }

    public String getRemoteName(){
        return RemoteName;
    }

    public void setRemoteName(String RemoteName){
        this.RemoteName = RemoteName;
    }

    public int getResetSeqNumFlag(){
        return ResetSeqNumFlag;
    }

    public void setResetSeqNumFlag(int ResetSeqNumFlag){
        this.ResetSeqNumFlag = ResetSeqNumFlag;
    }

    public long getRemoteNextExpectedMsgSeqNum(){
        return RemoteNextExpectedMsgSeqNum;
    }

    public void setRemoteNextExpectedMsgSeqNum(
            long RemoteNextExpectedMsgSeqNum){
        this.RemoteNextExpectedMsgSeqNum = RemoteNextExpectedMsgSeqNum;
    }

    public Long getLocalNextExpectedMsgSeqNum(){
        return LocalNextExpectedMsgSeqNum;
    }

    public void setLocalNextExpectedMsgSeqNum(Long LocalNextExpectedMsgSeqNum){
        this.LocalNextExpectedMsgSeqNum = LocalNextExpectedMsgSeqNum;
    }

    public Integer getLogoutSessionStatus(){
        return LogoutSessionStatus;
    }

    public void setLogoutSessionStatus(Integer LogoutSessionStatus){
        this.LogoutSessionStatus = LogoutSessionStatus;
    }
    
    @Override
    public String toString(){
        // Every field, the last included, is followed by a comma, which keeps each append line
        // alike.
        StringBuilder str = new StringBuilder();
        str.append("DoLogonReply[");
        str.append("Action=").append(Action).append(',');
        str.append("RemoteName=").append(RemoteName).append(',');
        str.append("ResetSeqNumFlag=").append(ResetSeqNumFlag).append(',');
        str.append("RemoteNextExpectedMsgSeqNum=").append(
                RemoteNextExpectedMsgSeqNum).append(',');
        str.append("LocalNextExpectedMsgSeqNum=").append(
                LocalNextExpectedMsgSeqNum).append(',');
        str.append("LogoutSessionStatus=").append(LogoutSessionStatus).append(
                ',');
        // The trailing comma is overwritten by the closing bracket, so a fresh instance prints
        // "DoLogonReply[Action=0,RemoteName=null,ResetSeqNumFlag=0,RemoteNextExpectedMsgSeqNum=0,LocalNextExpectedMsgSeqNum=null,LogoutSessionStatus=null]".
        str.setCharAt(str.length() - 1,']');
        return str.toString();
    }
}
