package com.dalnefen.core.netport.beehive.controler;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

/**
 * Stand-in for the host framework's worker base class: the host calls impExecute with a DataCar.
 */
public abstract class BaseWorker {

	public abstract void impExecute(DataCar car) throws MyException, Exception;

}
