/*
 * AspectJ aspect that records usage events around woven code: view clicks, activity onCreate and
 * onDestroy, and methods annotated AddLog, ExecTime or CommonBehavior. Every advice passes
 * straight through when Constant.isSDKInit is false. Otherwise it builds a Gson JsonObject from
 * CommonInfoUtil's common parameters, an event ID, a page ID and an ext string holding a
 * serialized child object. It then logs the event and stores it with
 * SharepreferencedUtil.writeSP_String, keyed by AppUtil.getSystemTime(). Click and page events are
 * stored only when the isAuto switch in Constant.propertyBean is on; annotation-driven events are
 * stored whenever the SDK is initialised.
 */
package com.pingan.datalib;

import android.content.res.Resources;
import android.view.View;

import com.google.gson.JsonObject;

import com.pingan.datalib.cominfo.CommonInfoUtil;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.LogUtil;
import com.pingan.datalib.util.SharepreferencedUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

import java.lang.reflect.Method;

/**
 * The onClick pointcut matches by method name alone, so any woven method named onClick, with any
 * parameters, enters the click advice. The onCreate and onDestroy pointcuts match Activity and all
 * its subclasses.
 */
@Aspect
public class TraceAspect {
    /**
     * 方法切入点AddLog注解
     */
    @Pointcut("execution(@com.pingan.datalib.AddLog * *(..))")
    public void addLogPointcut() {
    }

    /**
     * 方法切入点ExecTime注解
     */
    @Pointcut("execution(@com.pingan.datalib.ExecTime * *(..))")
    public void execTimePointcut() {
    }

    /**
     * 方法切入点，onClick方法
     */
    @Pointcut("execution(* onClick(..))")
    public void onClickPointcut() {

    }

    /**
     * 方法切入点Activity的onCreate()方法
     */
    @Pointcut("execution(* android.app.Activity+.onCreate(..))")
    public void activityOnCreatePointcut() {
    }

    /**
     * 方法切入点Activity的onDestroy()方法
     */
    @Pointcut("execution(* android.app.Activity+.onDestroy(..))")
    public void activityDestroyPointcut() {
    }


    /**
     * 方法切入点CommonBehavior注解
     */
    @Pointcut("execution(@com.pingan.datalib.CommonBehavior * *(..))")
    public void CommonBehaviorPointcut() {
    }

    /**
     * A click is recorded only when the first argument is a View with a resolvable resource id.
     * Every branch ends in one proceed, so the handler still runs whether or not anything is
     * recorded.
     */
    @Around("onClickPointcut()")
    public void onClick(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            joinPoint.proceed();
            return;
        }
        //获取目标对象的实例
        Object object = joinPoint.getTarget();
        //获取目标对象的类名
        String PAGE_ID = "";
        // getTarget is null for a static method, which leaves the page ID empty.
        if (null != object) {
            PAGE_ID = object.getClass().getName();
            // Keeps the text after the last dot: com.example.ui.MainActivity becomes MainActivity.
            // A name with no dot stays whole, because lastIndexOf returns -1 and the substring
            // starts at 0. For an anonymous listener the target is the listener itself, giving a
            // page ID such as MainActivity$1.
            if (!PAGE_ID.equals("")) PAGE_ID = PAGE_ID.substring(PAGE_ID.lastIndexOf(".") + 1);
        }

        Object[] rgs = joinPoint.getArgs();//获取AOP拦截的方法的参数
        //判断参数
        if (rgs.length > 0 && rgs[0] instanceof View) {
            //获取方法的参数view
            View view = (View) rgs[0];
            // View.NO_ID is -1, so views with no id also land here and go unrecorded.
            if (view.getId() < 10) {//id小于10的过滤，getResourceEntryName(int id)解析过程可能报错
                joinPoint.proceed();
                return;
            }
            String CLICK_VIEW_NAME;
            // Ids that have no resource entry throw here; such clicks pass through unrecorded.
            try {
                CLICK_VIEW_NAME = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                joinPoint.proceed();
                return;
            }
            // TrackPoint gets the page ID and view entry name before the stored event is built,
            // whatever the isAuto switch says.
            TrackPoint.onClick(PAGE_ID, CLICK_VIEW_NAME);

            JsonObject eventParams = new JsonObject();
            CommonInfoUtil.addCommonsParam(eventParams);
            eventParams.addProperty("eventID", "$10014");
            eventParams.addProperty("pageID", PAGE_ID);
            JsonObject eventParamsChild = new JsonObject();
            // For a view declared as @+id/btn_submit the entry name is btn_submit, and ext becomes
            // {"click_view_name":"btn_submit"}.
            eventParamsChild.addProperty("click_view_name", CLICK_VIEW_NAME);
            // The child parameters go in as one string, the toString text of the nested
            // JsonObject.
            eventParams.addProperty("ext", eventParamsChild.toString());

            // The isAuto value goes through AppUtil.parstBool; when it is false the click is only
            // logged, not stored.
            if (AppUtil.parstBool(Constant.propertyBean.getData().getIsAuto())) {
                LogUtil.i("onEvent, eventId:$10014【点击事件】, PAGE_ID:" + PAGE_ID + ", CLICK_VIEW_NAME:" + CLICK_VIEW_NAME);
                SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
            } else {
                LogUtil.i("onEvent未记录, 点击事件, auto开关：关，eventId:$10014, PAGE_ID:" + PAGE_ID + ", CLICK_VIEW_NAME:" + CLICK_VIEW_NAME);
            }
        }
        // The handler runs after the event is stored, so the click is kept even if the handler
        // throws.
        joinPoint.proceed();

    }


    /**
     * 方法切入oncreate
     */
    @Around("activityOnCreatePointcut()")
    public void pageOpen(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            joinPoint.proceed();
            return;
        }
        Object target = joinPoint.getTarget();
        // The page ID here is the simple name, such as MainActivity, unlike the fully qualified
        // name the annotation advices use.
        String className = target.getClass().getSimpleName();

        // Suppose MainActivity extends BaseActivity and calls super.onCreate, and both are woven.
        // The inner join point then has target MainActivity but declaring type BaseActivity, so
        // only the outer one records. An activity that doesn't override onCreate records nothing.
        String declaredTypeName = "";
        if (joinPoint.getSignature() != null)
            declaredTypeName = joinPoint.getSignature().getDeclaringTypeName();

        if (!target.getClass().getName().equals(declaredTypeName)) {//onCreate由多个父类重复调用时，只在实际类本身的方法中记录一次
            joinPoint.proceed();
            return;
        }
        // TrackPoint hears of the page before onCreate's body runs, but the stored event is built
        // only after it returns; if onCreate throws, nothing is stored.
        TrackPoint.onPageOpen(className);
        joinPoint.proceed();

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("eventID", "$10003");
        eventParams.addProperty("pageID", className);
        JsonObject eventParamsChild = new JsonObject();
        // With no child properties, ext is the string {}.
        eventParams.addProperty("ext", eventParamsChild.toString());

        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsAuto())) {
            LogUtil.i("onEvent, eventId:$10003【页面打开】, PAGE_ID:" + className);

            SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
        } else {
            LogUtil.i("onEvent未记录, 页面打开, auto开关：关，eventId:$10003, PAGE_ID:" + className);
        }
    }

    /**
     * 方法切入onDestroy
     */
    @Around("activityDestroyPointcut()")
    public void pageClose(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            joinPoint.proceed();
            return;
        }
        Object target = joinPoint.getTarget();
        String className = target.getClass().getSimpleName();

        String declaredTypeName = "";
        if (joinPoint.getSignature() != null)
            declaredTypeName = joinPoint.getSignature().getDeclaringTypeName();


        if (!target.getClass().getName().equals(declaredTypeName)) {//onDestroy由多个父类重复调用时，只在实际类本身的方法中记录一次
            joinPoint.proceed();
            return;
        }
        // Same order as page open: TrackPoint first, then onDestroy itself, then the stored close
        // event.
        TrackPoint.onPageClose(className);
        joinPoint.proceed();

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("eventID", "$10004");
        eventParams.addProperty("pageID", className);
        JsonObject eventParamsChild = new JsonObject();
        eventParams.addProperty("ext", eventParamsChild.toString());
        if (AppUtil.parstBool(Constant.propertyBean.getData().getIsAuto())) {
            LogUtil.i("onEvent, eventId:$10004【页面关闭】, PAGE_ID:" + className);

            SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
        } else {
            LogUtil.i("onEvent未记录, 页面关闭, auto开关：关，eventId:$10004, PAGE_ID:" + className);
        }
    }

    /**
     * 方法切入点AddLog
     *
     * @param joinPoint
     * @throws Throwable
     */
    @Around("addLogPointcut()")

    public Object addLog(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            return joinPoint.proceed();
        }
        // The cast holds because the pointcut matches only method executions.
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        // Falls back to a plain proceed when the reflected method carries no AddLog.
        AddLog addLog = method.getAnnotation(AddLog.class);//获取注解对象
        if (addLog == null) {
            return joinPoint.proceed();
        }
        String className = "";
        Object object = joinPoint.getTarget();
        if (null != object) {
            // Fully qualified name, e.g. com.example.ui.MainActivity; it stays empty for a static
            // method.
            className = object.getClass().getName();
        }
        /**执行方法*/
        Object result = joinPoint.proceed();

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        // Shares its event ID with CommonBehavior; only CommonBehavior adds a logLabel key to ext.
        eventParams.addProperty("eventID", "$commonAddLog");
        eventParams.addProperty("pageID", className);
        JsonObject eventParamsChild = new JsonObject();
        eventParamsChild.addProperty("methodName", methodSignature.getMethod().getName());
        eventParams.addProperty("ext", eventParamsChild.toString());
        LogUtil.i("onEvent, eventId:$commonAddLog【AddLog】, PAGE_ID:" + className + ", METHOD_NAME:" + methodSignature.getMethod().getName());
        // There is no isAuto check here: annotated calls are stored whenever the SDK is
        // initialised.
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
        // Returns the method's own result so its caller sees it unchanged; if the method throws,
        // no event is written.
        return result;
    }

    /**
     * 方法切入点ExecTime
     *
     * @param joinPoint
     * @throws Throwable
     */
    @Around("execTimePointcut()")
    public Object execTime(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            return joinPoint.proceed();
        }
        //获取方法签名
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        //获取方法的反射对象
        Method method = methodSignature.getMethod();
        //获取方法的注解对象
        ExecTime execTime = method.getAnnotation(ExecTime.class);
        //判断注解对象是否存在
        if (execTime == null) {
            return joinPoint.proceed();
        }
        //方法执行之前的毫秒数
        long start = System.currentTimeMillis();
        /**执行方法*/
        Object result = joinPoint.proceed();
        //方法执行之后的毫秒数
        long end = System.currentTimeMillis();

        String className = "";
        //获取方法所在的类
        Object object = joinPoint.getTarget();
        if (null != object) {
            //获取方法所在类的类名
            className = object.getClass().getName();
        }

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("eventID", "$10012");
        eventParams.addProperty("pageID", className);
        JsonObject eventParamsChild = new JsonObject();
        eventParamsChild.addProperty("methodName", methodSignature.getMethod().getName());
        // Elapsed milliseconds as a string: start 1000 and end 1250 give "250". Only the call
        // itself is timed, not building or storing the event. A method that throws is not
        // recorded.
        eventParamsChild.addProperty("methodSpendTime", String.valueOf(end - start));
        eventParams.addProperty("ext", eventParamsChild.toString());


        LogUtil.i("onEvent, eventId:$10012【ExecTime】, PAGE_ID:" + className + ", METHOD_NAME:" + methodSignature.getMethod().getName() + ", METHOD_SPENDTIME:" + String.valueOf(end - start));
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
        return result;
    }

    /**
     * 方法切入点CommonBehavior
     *
     * @param joinPoint
     * @throws Throwable
     */
    @Around("CommonBehaviorPointcut()")
    public Object commonBeahavior(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!Constant.isSDKInit) {
            return joinPoint.proceed();
        }

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        // The annotation's label, e.g. @CommonBehavior("login") gives login, which is stored in
        // ext as logLabel.
        String value = method.getAnnotation(CommonBehavior.class).value();

        CommonBehavior commonBehavior = method.getAnnotation(CommonBehavior.class);//获取注解对象
        if (commonBehavior == null) {
            return joinPoint.proceed();
        }

        Object result = joinPoint.proceed();

        String className = "";
        Object object = joinPoint.getTarget();
        if (null != object) {
            className = object.getClass().getName();
        }

        JsonObject eventParams = new JsonObject();
        CommonInfoUtil.addCommonsParam(eventParams);
        eventParams.addProperty("eventID", "$commonAddLog");
        eventParams.addProperty("pageID", className);
        JsonObject eventParamsChild = new JsonObject();
        eventParamsChild.addProperty("methodName", methodSignature.getMethod().getName());
        eventParamsChild.addProperty("logLabel", value);
        eventParams.addProperty("ext", eventParamsChild.toString());


        LogUtil.i("onEvent, eventId:$commonAddLog【CommonBehavior】, PAGE_ID:" + className + ", METHOD_NAME:" + methodSignature.getMethod().getName() + ", LOGLABEL:" + value);
        // Stored after the method returns; as with AddLog, the isAuto switch plays no part.
        SharepreferencedUtil.writeSP_String(AppUtil.getSystemTime(), eventParams);
        return result;
    }


}
