/*
 * Callback and action contracts for the command layer: Notify returns one result, Delegate covers
 * the stages of one execution, and an action exposes its type, execute and finish over TreeNode
 * parameters.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public interface IAction {

    public static interface Notify {

    
    /**
     * 通过这个接口返回执行结果。
     * @param result 执行结果
     */
       public void nofity(int result,TreeNode param);
    }

    /**
     * ConnTcpStatus calls exceptinExecute(-1, null) on a waiting Delegate when its 30 s wait
     * expires or another wait replaces it.
     */
    public static interface Delegate {
        public void beginExecute(int arg1,TreeNode param);
        public void finishExecute(int arg1,TreeNode param);
        public void endExecute(int arg1,TreeNode param);
        public void exceptinExecute(int arg1,TreeNode param);
        
    }

    public String type();
    public int execute(TreeNode param,TreeNode call,int nav,int flag);
    public void finish(TreeNode param,TreeNode call);
}
