/*
 * Callback that KWModel and KWQuery pass to asyncWarp: it gets a Deferred to resolve or reject,
 * plus the model object to act on.
 */
package cn.sellelia.rest.sdk.async;

import cn.sellelia.rest.sdk.BaseModel;

import org.jdeferred.Deferred;

public interface AsyncCallBack <D, F, P, O extends BaseModel>
{
    /**
     * 异步回调
     * @param deferred
     * @param self
     */
    public void call(Deferred<D, F, P> deferred, O self);
}
