/*
 * Builds Android view groups from a configuration tree. create walks the "items" children of a
 * node and maps each "type" string to a creator class through a registry that is filled on first
 * use. It stacks each child top to bottom inside a rectangle and records the resulting creators
 * under a numeric group id. Later calls (setField, updateField, saveBindField, viewDidAppear,
 * viewDidDisappear, release) look that id up and forward to each creator in list order. Buttons
 * queued with addBtn are attached to the parent only once a create call succeeds. The databind
 * helpers read and write a value named by "databind.config" in a store chosen by "databind.type".
 * All of this state is static and shared across the process.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.LoadXml;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.OtherService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class ViewHelper {

    /**
     * Shared by getViewId and create, so an id from either is not handed out again; counting
     * starts at 1, so the -1 returned by a failed create does not match a group made here.
     */
    static int _idx = 1; //自增的视图组ID
    /**
     * Language code resolved by the last loadXml call, which may be the device locale's language
     * when none was passed in.
     */
    static String _strLang;
    /**
     * Maps the config's "type" string to a creator class; init fills it, and newViewCreator
     * instantiates from it by exact key.
     */
    static Map<String,Class> _creators = new TreeMap<>();
    static Map<Integer,List<IViewCreator>>  _views = new TreeMap<>(); //视图组ID -> 该组的控件创建器列表
    static Map<String,View> _vlist = new TreeMap<>();
    static Map<Integer,View> _responder = new TreeMap<>();
    /**
     * Buttons queued by addBtn while a create call runs; create attaches them after its loop
     * succeeds, or drops them on failure, and clears the list in both cases.
     */
    static List<Btn> _btns = new ArrayList<>();

    /**
     * Pairs a queued button with the layout params it will later be added with.
     */
    static class Btn
    {
        public View v;
        public RelativeLayout.LayoutParams p;
    }

    /**
     * Resolves the widget XML path for a language and loads it into gsAppCfg. If the config has
     * "application.widget", it uses "application.widget.<lang>", or ".default" when that key is
     * absent. Otherwise it uses "<distribute>/widget_<lang>.xml"; for "en" that is
     * "/widget_en.xml" under the distribute directory.
     */
    public static void loadXml(TreeNode gsAppCfg, Context context, String lang)
    {
        LoadXml xmlload = new LoadXml();
        String path = "";
        if (lang.isEmpty())
        {
            // 手机语言
            Locale locale = context.getResources().getConfiguration().locale;
            // Locale.getLanguage yields codes such as "zh" or "en", which is why the fallback
            // below accepts both "cn" and "zh".
            lang = locale.getLanguage();
        }

        if (gsAppCfg.has("application.widget"))
        {
            if (gsAppCfg.has("application.widget."+lang))
            {
                path = gsAppCfg.get("application.widget."+lang);
            }
            else
            {
                path = gsAppCfg.get("application.widget.default");
            }

        }
        else
        {
            path = Distribute.getDistribute()+"/widget_"+ lang +".xml";
        }

        // On a failed load, falls back to a bundled file: widget_cn.xml for "cn" or "zh", and
        // widget_en.xml for every other language.
        if(!xmlload.load(context, path, gsAppCfg))
        {
            if(lang.equals("cn") || lang.equals("zh"))
            {
                path = "/widget_cn.xml";

            }
            else if(lang.equals("en"))
            {
                path = "/widget_en.xml";
            }
            else
            {
                path = "/widget_en.xml";
            }

            // The result of this second load is not checked; _strLang is recorded either way.
            xmlload.load(context, Distribute.getDistribute()+path, gsAppCfg);
        }

        _strLang = lang;
    }

    /**
     * Fills the registry only when it is empty, so the repeated calls from create and
     * newViewCreator cost just that check after the first time.
     */
    static void init()
    {
        if (_creators.isEmpty())
        {
            //基类
            _creators.put("pview", com.mivenex.ViewCreator.CreatorPView.class);
            _creators.put("space", com.mivenex.ViewCreator.CreatorSpace.class);
            _creators.put("absslider", com.mivenex.ViewCreator.CreatorAbsSlider.class);

            _creators.put("absimg", com.mivenex.ViewCreator.CreatorAbsImg.class);
            _creators.put("absimglab", com.mivenex.ViewCreator.CreatorAbsImgLab.class);
            _creators.put("absswitch", com.mivenex.ViewCreator.CreatorAbsSwitch.class);
            _creators.put("absbtn", com.mivenex.ViewCreator.CreatorAbsBtn.class);
            _creators.put("absver", com.mivenex.ViewCreator.CreatorAbsVersion.class);
            _creators.put("absimgbtn", com.mivenex.ViewCreator.CreatorAbsImgBtn.class);
            _creators.put("absimgstbtn", com.mivenex.ViewCreator.CreatorAbsImgStBtn.class);
            _creators.put("abslabel", com.mivenex.ViewCreator.CreatorAbsLabel.class);
            _creators.put("abslabvar", com.mivenex.ViewCreator.CreatorAbsLabelVariant.class);
            _creators.put("abslablink", com.mivenex.ViewCreator.CreatorAbsLabelLink.class);
            _creators.put("abstexthint", com.mivenex.ViewCreator.CreatorAbsTextHint.class);
            _creators.put("absmline", com.mivenex.ViewCreator.CreatorAbsMulLabel.class);
            _creators.put("absani", com.mivenex.ViewCreator.CreatorAbsImgAmi.class);
            _creators.put("absimglstami", com.mivenex.ViewCreator.CreatorAbsImLstAmi.class);
            _creators.put("absimgtimeout", com.mivenex.ViewCreator.CreatorAbsImTimeout.class);
            _creators.put("abscircle", com.mivenex.ViewCreator.CreatorAbsCircle.class);
            _creators.put("absbtnlst", com.mivenex.ViewCreator.CreatorAbsButtonList.class);
            _creators.put("absimgro", com.mivenex.ViewCreator.CreatorAbsImgRotate.class);
            _creators.put("absgrp", com.mivenex.ViewCreator.CreatorAbsGroupView.class);
            _creators.put("absscroll", com.mivenex.ViewCreator.CreatorAbsScrollView.class);
            _creators.put("absmap", com.mivenex.ViewCreator.CreatorAbsMap.class);
            _creators.put("absswbtn", com.mivenex.ViewCreator.CreatorAbsSwBtn.class);
            _creators.put("abstimer", com.mivenex.ViewCreator.CreatorAbsTimer.class);
            _creators.put("absweb", com.mivenex.ViewCreator.CreatorAbsWebview.class);

            // 扩展类
            _creators.put("scancode", com.mivenex.ViewCreator.CreatorScanCode.class);
            _creators.put("imglst", com.mivenex.ViewCreator.CreatorImageScroll.class);
            _creators.put("btnlist", com.mivenex.ViewCreator.CreatorButtonList.class);
            _creators.put("btnsel", com.mivenex.ViewCreator.CreatorAbsButtonSelect.class);

            _creators.put("version", com.mivenex.ViewCreator.CreatorVersion.class);

            // List中常用类
            _creators.put("label", com.mivenex.ViewCreator.CreatorLabel.class);
            _creators.put("lablink", com.mivenex.ViewCreator.CreatorLabelLink.class);
            _creators.put("listitem", com.mivenex.ViewCreator.CreatorListItem.class);
            _creators.put("listpicker", com.mivenex.ViewCreator.CreatorListPicker.class);
            _creators.put("listswitch", com.mivenex.ViewCreator.CreatorListSwitch.class);

            // 控件组合
            _creators.put("labelfield", com.mivenex.ViewCreator.CreatorLabelField.class);
            _creators.put("labvar", com.mivenex.ViewCreator.CreatorLabelVariant.class);
            _creators.put("textfield", com.mivenex.ViewCreator.CreatorTextField.class);
            _creators.put("textbtn", com.mivenex.ViewCreator.CreatorTextFieldBtn.class);
            _creators.put("textarea", com.mivenex.ViewCreator.CreatorTextArea.class);
            _creators.put("image", com.mivenex.ViewCreator.CreatorImage.class);
            _creators.put("texthint", com.mivenex.ViewCreator.CreatorTextHint.class); //带提示标签的编辑框
            _creators.put("texthintpwd", com.mivenex.ViewCreator.CreatorTextHintPaswd.class);

            // 基本控件
            _creators.put("button", com.mivenex.ViewCreator.CreatorButton.class);
            _creators.put("switch", com.mivenex.ViewCreator.CreatorSwitch.class);
            _creators.put("picker", com.mivenex.ViewCreator.CreatorPicker.class);
            _creators.put("pickerdate", com.mivenex.ViewCreator.CreatorPickerDate.class);
            _creators.put("pickeredit", com.mivenex.ViewCreator.CreatorPickerEdit.class);

            // 验证控件
            _creators.put("valid", com.mivenex.ViewCreator.CreatorValid.class);
            _creators.put("validhint", com.mivenex.ViewCreator.CreatorValidHint.class);

            // 绑定
            _creators.put("complex", com.mivenex.ViewCreator.CreatorComplex.class);

            _creators.put("value", com.mivenex.ViewCreator.CreatorValue.class);

            _creators.put("tblist", com.mivenex.ViewCreator.CreatorTableList.class);
            _creators.put("tbform", com.mivenex.ViewCreator.CreatorTableSession.class);
        }
    }

    /**
     * Returns the current counter value and advances it, sharing the sequence with create.
     */
    public static int getViewId()
    {
        return _idx++;
    }

    /**
     * Only queues the button; it reaches a parent when the create call in progress finishes
     * without error.
     */
    public static void addBtn(Button view, RelativeLayout.LayoutParams lp)
    {
        Btn item = new Btn();
        item.p = lp;
        item.v = view;
        _btns.add(item);
    }

    /**
     * Builds one vertically stacked group and returns its id, or -1 on failure. It also sets
     * rect.bottom to where the stacked content ends. Defaults: lineheight 0 means 45dp per item,
     * and rate 0 means 0.38, which is passed to every creator.
     */
    public static int create(TreeNode node, MyRelativeLayout parent, Rect rect)
    {
        int idx = _idx++;

        List<IViewCreator> creatorList = new ArrayList<>();

        Rect client = new Rect();
        // 读区属性集合
        float linespace = node.getFloat("linespace"); //项目间隔
        float lineheihgt = node.getFloat("lineheight");//控件高度（基本）
        float top = rect.top;
        float left = rect.left;
        TreeNode items = node.node("items");
        float rate = node.getFloat("rate");

        linespace = DensityUtil.dip2px(parent.getContext(), linespace);

        // Registers the list before any child is built, so lookups by idx during creator.create
        // already find this group; the same list is put again at the end.
        _views.put(idx, creatorList);
        init();

        //确定默认高度 单位默认为DP
        if (lineheihgt < 0.1)
            lineheihgt = DensityUtil.dip2px(parent.getContext(), 45);
        else
            lineheihgt = DensityUtil.dip2px(parent.getContext(), lineheihgt);

        // linespace was converted to pixels above, so this floor is 1 pixel, not 1dp.
        if (linespace < 0.01)
            linespace = 1.0f;
        if (rate < 0.01)
            rate = 0.38f;

        int ret = 0;

        Set<String> lst = items.enumerator(-14);
        for (String key : lst)
        {
            TreeNode child = items.node(key);
            // showlang keeps a child only for that language; skiplang drops it for that language.
            // For example, showlang "en" while the distribute language is "zh" skips the child.
            String rlang = child.get("showlang");
            if(!rlang.isEmpty())
            {
                if(!rlang.equals(Distribute.getLanguage()))
                    continue;
            }
            rlang = child.get("skiplang");
            if(!rlang.isEmpty())
            {
                if(rlang.equals(Distribute.getLanguage()))
                    continue;
            }



            // An unknown type yields null; the child is skipped with no space reserved and nothing
            // added to the group.
            IViewCreator creator = newViewCreator(child.get("type"));
            if (creator == null) //未支持的类型
                continue;

            float itemheight = child.getFloat("height");
            // 调整偏移
            creator.setId(child.get("id"));
            // The raw text "match" makes the item fill the whole rect height. A number is taken as
            // dp, and 0 means the default line height.
            if (child.get("height").equals("match"))
                itemheight = rect.bottom - rect.top;
            else if (itemheight < 0.01)
                itemheight = (lineheihgt);
            else
                itemheight = (DensityUtil.dip2px(parent.getContext(), itemheight));

            // Each item spans from the group's left edge to rect.right, starting at the current
            // running top.
            client.set((int)left, (int)top, rect.right, (int)(top + itemheight));

            // A "layout" node on the child can replace this rectangle entirely before the creator
            // sees it.
            adjustLayout(rect, client, child);

            // 创建控件并获取偏移量
            ret = creator.create(idx, parent, child, client, rate);
            // The failing creator is not added, and the group is discarded below.
            if (ret < 0)
                break;
            // Worked example at density 2: ret 120, linespace 1 and space 8dp advance top by 120 +
            // 1 + 16 = 137 pixels.
            if (ret >= 0)
                top += ret + linespace + DensityUtil.dip2px(parent.getContext(), child.getFloat("space"));


            creatorList.add(creator);
        }

        // Set even when creation failed, so the caller sees how far stacking got.
        rect.bottom = (int) top;

        // On failure the group is unregistered, queued buttons are dropped without being attached,
        // and -1 is returned.
        if (ret < 0) //创建组件过程中出现错误
        {
            //创建失败则回收已创建的组件
            _views.remove(idx);
            _btns.clear();
            idx = -1;
        }
        else
        {
            // Buttons are added after every other child, so Android draws them above the views the
            // creators added.
            for(Btn v : _btns)
            {
                parent.addView(v.v, v.p);
            }

            _btns.clear();
            _views.put(idx, creatorList);
        }
        return idx;
    }

    /**
     * Instantiates the registered class through its no-argument constructor. It returns null for a
     * name that is not registered or when instantiation throws; in that case the stack trace is
     * printed.
     */
    public static IViewCreator newViewCreator(String name)
    {

        IViewCreator item = null;

        init();

        Class claxx = _creators.get(name);
        if (claxx != null)
        {
            try
            {
                Object o = claxx.newInstance();
                item = (IViewCreator) o;
            }
            catch (java.lang.InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }

        }

        return item;
    }

    /**
     * Lays children side by side in an existing group and appends their creators to its list. idx
     * must already be registered, for example by create or geViewListForce; otherwise getViewList
     * returns null and the add below throws. Returns space + height as the vertical size used.
     */
    public static int createHorizontal(int idx, TreeNode node, MyRelativeLayout parent, Rect rect)
    {
        List<IViewCreator> creatorList = getViewList(idx);

        Rect client = new Rect();
        // 读区属性集合
        float top = rect.top;
        float left = rect.left;
        node.getFloat("rate");

        float space = DensityUtil.dip2px(parent.getContext(), node.getFloat("space"));
        top += space;

        // lineheight is read in dp; 0 makes each child fill the whole rect height.
        float height = DensityUtil.dip2px(parent.getContext(), node.getFloat("lineheight"));
        //确定默认高度
        if (height < 0.1)
            height = rect.height();

        TreeNode items = node.node("items");

        Set<String> lst = items.enumerator(-14);
        for (String key : lst)
        {
            TreeNode child = items.node(key);
            IViewCreator creator = newViewCreator(child.get("type"));
            if (creator == null) //未支持的类型
                continue;

            creator.setId(child.get("id"));
            // A child's "rate" is a width percentage and is also passed to its creator as the
            // rate. For example, rect width 1000 with rates 30 and 70 gives widths 300 and 700. A
            // missing or non-numeric rate throws NumberFormatException.
            float rate1 = Float.parseFloat(child.get("rate"));
            float width = rect.width() * rate1 / 100;

            client.set((int) left, (int) top, (int) (left + width), (int) (top + height));


            // 创建控件并获取偏移量
            creator.create(idx, parent, child, client, rate1);

            // No gap between children; the next one starts where this one ends.
            left += width; //控件紧邻


            creatorList.add(creator);
        }

        return (int) (space + height);
    }

    public static int createVertical(int idx, TreeNode node, View parent, Rect rect)
    {

        return 0;
    }

    /**
     * A value with "%" is a share of size, using integer division: "25%" of 800 gives 200, and
     * "33%" of 100 gives 33. Anything else must parse as a plain integer or NumberFormatException
     * is thrown.
     */
    public static int convertUnit(int size, String val)
    {
        if (val.contains("%"))
        {
            return size * Integer.parseInt(val.replace("%", "")) / 100;
        }
        return Integer.parseInt(val);
    }

    /**
     * Replaces client with a rectangle described by the child's "layout" node. An unknown unit
     * leaves client untouched. In every branch the left and top margins move the origin, while the
     * right and bottom margins shrink the size.
     */
    public static void adjustLayout(Rect wnd, Rect client, TreeNode node)
    {
        if (node.has("layout"))
        {
            TreeNode layout = node.node("layout");
            String unit = layout.get("unit");
            int uw = layout.getInt("width");
            int uh = layout.getInt("height");
            int ut = layout.getInt("margins.top");
            int ul = layout.getInt("margins.left");
            int ur = layout.getInt("margins.right");
            int ub = layout.getInt("margins.bottom");

            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;

            // Width is uw% of the window width. Height is uh% of wnd.height() minus the current
            // top: with a height of 1000, top 400 and uh 50, that gives 600 * 50 / 100 = 300.
            if (unit.equals("%"))
            {
                left = client.left;
                top = client.top;
                width = wnd.width();
                height = wnd.height() - top;

                width = width * uw / 100;
                height = height * uh / 100;

                left += ul;
                top += ut;
                height -= ub;
                width -= ur;

                client.set(left, top, left + width, top + height);
            }
            else if (unit.equals("px"))
            {
                left = client.left;
                top = client.top;
                width = uw;
                height = uh;

                left += ul;
                top += ut;
                height -= ub;
                width -= ur;

                client.set(left, top, left + width, top + height);
            }
            else if (unit.equals("dp"))
            {
                left = client.left;
                top = client.top;
                width = uw;
                height = uh;

                left += ul;
                top += ut;
                height -= ub;
                width -= ur;

                client.set(left, top, left + width, top + height);
            }
            else if (unit.equals("absolute"))
            {
                left = convertUnit(wnd.width(), layout.get("left"));
                top = convertUnit(wnd.height(), layout.get("top"));
                uw = convertUnit(wnd.width(), layout.get("width"));
                uh = convertUnit(wnd.height(), layout.get("height"));
                ut = convertUnit(wnd.height(), layout.get("margins.top"));
                ul = convertUnit(wnd.width(), layout.get("margins.left"));
                ur = convertUnit(wnd.width(), layout.get("margins.right"));
                ub = convertUnit(wnd.height(), layout.get("margins.bottom"));

                width = uw;
                height = uh;

                left += ul;
                top += ut;
                height -= (ub + ut);
                width -= (ur + ul);

                client.set(left, top, left + width, top + height);
            }


        }
    }

    /**
     * Unregisters the group first, then calls onDestory on each creator in order. An unknown idx
     * makes lst null; the resulting NullPointerException is caught and printed.
     */
    public static void release(int idx)
    {
        try
        {
            List<IViewCreator> lst = getViewList(idx);
            _views.remove(idx);

            for (IViewCreator view : lst)
            {
                view.onDestory();
            }

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first creator that returns false, so later creators do not receive the node; an
     * unknown idx also returns false.
     */
    public static boolean setField(int idx, TreeNode node)
    {
        List<IViewCreator> lst = _views.get(idx);
        if (lst == null)
            return false;

        for (IViewCreator view : lst)
        {
            boolean ret = view.setField(node);
            if (!ret)
                return false;
        }

        return true;
    }

    /**
     * Returns the first creator in the group with a matching id, or null for an unknown group, an
     * empty id, or no match.
     */
    public static IViewCreator getCreator(int idx , String id)
    {
        List<IViewCreator> lst = _views.get(idx);
        if(lst == null || id.isEmpty())
            return null;

        for (IViewCreator view : lst)
        {
            if(view.getId().equals(id))
                return view;
        }

        return null;
    }

    /**
     * Returns all matching creators in list order. It gives null for an unknown group or an empty
     * id, but an empty list when nothing matches.
     */
    public static List<IViewCreator> getCreator2(int idx , String id)
    {
        List<IViewCreator> rsp = new ArrayList<>();
        List<IViewCreator> lst = _views.get(idx);
        if(lst == null || id.isEmpty())
            return null;

        for (IViewCreator view : lst)
        {
            if(view.getId().equals(id))
                rsp.add(view);
        }

        return rsp;
    }

    /**
     * Calls saveField on every creator; it returns false only when the group is not registered.
     */
    public static boolean saveBindField(int idx)
    {
        List<IViewCreator> creatorList = _views.get(idx);
        if(creatorList == null)
            return false;

        for (IViewCreator view : creatorList)
        {
            view.saveField();
        }

        return true;
    }

    /**
     * Each creator's exception is swallowed so one failure does not stop the rest; true means only
     * that the group exists.
     */
    public static boolean updateField(int idx, TreeNode node)
    {
        List<IViewCreator> lst = _views.get(idx);
        if(lst == null)
            return false;

        for (IViewCreator view : lst)
        {
            try
            {
                view.updateField(node);
            }
            catch (Exception e)
            {

            }
        }

        return true;

    }

    /**
     * Forwards the appear event to every creator in creation order; false means the group is
     * unknown.
     */
    public static boolean viewDidAppear(int idx)
    {
        List<IViewCreator> creatorList = _views.get(idx);
        if (creatorList == null)
            return false;

        for (IViewCreator view : creatorList)
        {
            view.viewDidAppear();
        }

        return true;
    }

    public static boolean viewDidDisappear(int idx)
    {
        List<IViewCreator> creatorList = _views.get(idx);
        if (creatorList == null)
            return false;

        for (IViewCreator view : creatorList)
        {
            view.viewDidDisappear();
        }

        return true;
    }

    /**
     * Returns null for an id that is not registered.
     */
    public static List<IViewCreator> getViewList(int idx) { return _views.get(idx); }
    /**
     * Creates and registers an empty list when the id is unknown, so callers can append to a group
     * that create never built.
     */
    public static List<IViewCreator> geViewListForce(int idx)
    {
        List<IViewCreator> lst = _views.get(idx);
        if (lst == null)
        {
            lst = new ArrayList<IViewCreator>();
            _views.put(idx, lst);
        }

        return lst;
    }



    public static void setResponder(int idx, View responder)
    {

    }
    public static View getResponder(int idx)
    {
        return null;
    }

    /**
     * Only checks that a bind type is set; a missing "databind.config" key still counts as bound.
     */
    static public boolean hasBind(TreeNode node)
    {
        return !node.get("databind.type").isEmpty();
    }

    /**
     * Reads the bound value from the store named by databind.type: "config", "swap", "dev" (the
     * current device) or "editdev". An empty or unknown result, including an unknown type or a
     * null device, falls back to "databind.default". An empty config key returns "" without
     * consulting the default.
     */
    static public String getBind(TreeNode node)
    {
        String type = node.get("databind.type");
        String key = node.get("databind.config");
        String val = "";

        if (key.isEmpty())
        {
            val = "";
        }
        else
        {
            if (type.equals("config"))
            {
                val = MyApplication.gsRuntime().get(key);
            }
            else if (type.equals("swap"))
            {
                val = MyApplication.gsSwap().get(key);
            }
            else if (type.equals("dev"))
            {
                TreeNode dev = UtilsField.curdev();
                if (dev != null)
                    val = dev.get(key);
            }
            else if (type.equals("editdev"))
            {
                TreeNode dev = TreeNode.gsEditDev;
                if (dev != null)
                    val = dev.get(key);
            }

            if (val.isEmpty())
            {
                val = node.get("databind.default");
            }
        }
        return val;
    }

    /**
     * Returns 0 when the bound text does not parse as an int.
     */
    static public int getBindInt(TreeNode node)
    {
        String val = getBind(node);
        int i = 0;
        try
        {
            i = Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        { }

        return i;
    }

    /**
     * Looks up the bind key in val and forwards it to the string overload; it does nothing when
     * val is null or the key is empty.
     */
    static public void setBind(TreeNode node, TreeNode val)
    {
        String key = node.get("databind.config");
        if(val != null && !key.isEmpty())
            setBind(node, val.get(key));
    }

    /**
     * Writes val into the store named by databind.type; an unknown type does nothing. Only the
     * "config" and "dev" paths persist their store afterwards.
     */
    static public void setBind(TreeNode node, String val)
    {
        String type = node.get("databind.type");
        String key = node.get("databind.config");
        if (key.isEmpty())
        {
            return;
        }
        if (type.equals("config"))
        {
            // Order for config: check for a reload, write the value, run any per-key side effect,
            // then saveConfig.
            MyApplication.chkReloadConfig();
            MyApplication.gsRuntime().set(key, val);
            // For example, "config.btble" set to "0" logs and disconnects Bluetooth, while
            // "config.bleshake" set to "1" starts OtherService.
            if (key.equals("config.btble"))
            {
                if (val.equals("0"))
                {
                    LogManager.e("action", "disable ble");
                    BluetoothControl.disconnect();
                }
            }
            else if (key.equals("config.btpke"))
            {

            }
            else if (key.equals("config.btpkerate"))
            {
                MyApplication.gsIbeacon().updateRate();
            }
            else if (key.equals("config.bleshakerate"))
            {
                BluetoothControl.updateShake();
            }
            else if (key.equals("config.bleshake") && val.equals("1"))
            {
                MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), OtherService.class));
            }
            UtilsField.saveConfig();
        }
        else if (type.equals("dev"))
        {
            TreeNode dev = UtilsField.curdev();
            if (dev != null)
                dev.set(key, val);
            // saveDevs runs even when there is no current device.
            UtilsField.saveDevs();
        }
        else if (type.equals("editdev"))
        {
            TreeNode dev = TreeNode.gsEditDev;
            if (dev != null)
                dev.set(key, val);
        }
        else if (type.equals("swap"))
        {
            TreeNode dev = MyApplication.gsSwap();
            if (dev != null)
                dev.set(key, val);
        }
    }

    /**
     * Writes the number as decimal text, so 42 becomes "42". Unlike the string overload, it skips
     * the reload, the side effects and the saving, and it ignores "swap".
     */
    static public void setBind(TreeNode node, long val)
    {
        String type = node.get("databind.type");
        String key = node.get("databind.config");
        if (key.isEmpty())
        {
            return;
        }

        if (type.equals("config"))
        {
            MyApplication.gsRuntime().set(key, "" + val);
        }
        else if (type.equals("dev"))
        {
            TreeNode dev = UtilsField.curdev();
            if (dev != null)
                dev.set(key, "" + val);
        }
        else if (type.equals("editdev"))
        {
            TreeNode dev = TreeNode.gsEditDev;
            if (dev != null)
                dev.set(key, "" + val);
        }
    }
}
