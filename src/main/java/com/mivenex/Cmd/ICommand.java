package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A channel a command is sent on (TCP, BLE, SMS, HTTPS ...). Command calls send; the channel
 * reports back through the delegate.
 */
public interface ICommand {
    public String type();
    public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot);
    public void setDelegate(IAction.Delegate lsn);
    public void onRequestCompleted(int result, String data);
}
