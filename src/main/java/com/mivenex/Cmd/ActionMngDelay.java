/*
 * Waits "delay" milliseconds before completing the slot with code 0, so later commands in the
 * chain start after the pause. A zero or negative delay completes the slot at once.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

import java.util.Timer;
import java.util.TimerTask;

public class ActionMngDelay implements IAction
{
    protected TreeNode _cfg;
    int _slot;
    int _vid;

    @Override
    public String type()
    {
        return "delay";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, final int slot, int vid)
    {
        int delay = cfg.getInt("delay");
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        if(delay>0)
        {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Cancelling ends the timer thread once its single task has fired. The reply
                    // is posted to the UI thread because Timer tasks run on a background thread.
                    timer.cancel();
                    ConfigActivity.topActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CmdHelper.sendMessage(_slot, 0, null);
                        }
                    });
                }
            }, delay);
        }
        else CmdHelper.sendMessage(_slot,0,null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg)
    {
    }
}
