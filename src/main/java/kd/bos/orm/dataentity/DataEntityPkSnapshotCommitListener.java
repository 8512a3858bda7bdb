/*
 * Commit listener that writes primary-key snapshots back for data entities saved in the current
 * transaction. Registration holds weak references to the objects and a soft reference to the data
 * manager. It checks a per-thread count of pending listeners against heap use, increments the
 * count and adds the listener to TX. On commit, the surviving objects go to commitSnapData.
 * onEnded decrements the count whether the transaction committed or rolled back.
 */
package kd.bos.orm.dataentity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

/**
 * 事务提交时，回写快照到跟主数据项一一对应的PK快照中
 */
final class DataEntityPkSnapshotCommitListener implements CommitListener {
	private static final Log log = LogFactory.getLog(DataEntityPkSnapshotCommitListener.class);

	private WeakReference[] refObjects = null;
	private SoftReference<DataManagerImplement> refDataManager = null;
	private IDataEntityType dt; 
	/**
	 * Per-thread count of registered listeners whose transaction has not yet ended.
	 */
	private static final ThreadLocal<AtomicInteger> thDataSetCount = ThreadLocals.create(() -> new AtomicInteger());
	private static final int defOverloadPercent = 95;
	public static void registerNewCommitListener(Object[] objects, DataManagerImplement managerImplement) {
		// 创建事务监听器，在事务结束时更新快照集合 
		DataEntityPkSnapshotCommitListener listener = new DataEntityPkSnapshotCommitListener(objects, managerImplement);
		listener.addToCurrentTX();
	}

	private DataEntityPkSnapshotCommitListener(Object[] objects, DataManagerImplement managerImplement) {
		this.dt = managerImplement.getDataEntityType();
		// 为了便于在事务提交前数据对象消亡时能及时被GC，这里设计为弱引用
		if (objects != null) {
			this.refObjects = new WeakReference[objects.length];
			for (int i = 0; i < objects.length; i++) {
				this.refObjects[i] = new WeakReference(objects[i]);
			}
		}
		// 为了避免dm长期驻留, 将引用声明为软引用
		refDataManager = new SoftReference<>(managerImplement);
	}

	private void addToCurrentTX() {
		checkLimit();
		thDataSetCount.get().incrementAndGet();
		TX.addCommitListener(this);
	}

	private void checkLimit()
	{
		int count = thDataSetCount.get().get();
		// With fewer than 10 pending listeners, no memory check is made.
		if (count < 10) {
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory(); // free in the heap plus its room to grow
		long total = runtime.maxMemory();
		int overLoadPercent = getOverLoadPercent();
		// Example: max heap 1000 MB with 960 MB in use gives 96 > 95 and throws. This happens
		// before the increment and registration, so a rejected call leaves the count unchanged.
		if ((total - free) * 100 / total > overLoadPercent) {
			String msg = "in low memory, current thread has " + count + " uncommitted bigdata listener";
			throw new OrmException("bos-exception", msg);
		}
	}
	
	private int getOverLoadPercent() {
		int percent = defOverloadPercent;
		try {
			//支持通过jvm参数的扩展
			percent = Integer.getInteger("orm.datamanager.overload.percent", defOverloadPercent);
			if (percent >= 97) {//安全设置，不能超过97
				percent = 97;
			}else if (percent < 0) {//配置错了情况下回到默认好了
				percent = defOverloadPercent;
			}
		} catch (Exception e) {
			log.error(e);
			// ignore bad jvm parametter
		}
		return percent;
	}

	@Override
	public void onCommitted() {
		// 仅在更新成功后回写事务内快照
		if (dt == null || refObjects == null) {
			return;
		}
		// 解析弱引用
		List<Object> objectList = new ArrayList<>(refObjects.length);
		boolean containNull = false;
		for (WeakReference it : refObjects) {
			Object data = it.get();
			if (data != null) {
				objectList.add(data);
			} else {
				containNull = true;// 存在被GC的弱引用
			}
		}
		if (!objectList.isEmpty()) {
			// 优先使用检查后的dm
			DataManagerImplement managerInstance = refDataManager.get();
			// If the manager was collected, or any object was, a fresh manager is built from the
			// saved entity type.
			if (managerInstance == null || containNull) {
				// dm已被回收或存在被GC的对象时，重新创建数据管理器
				managerInstance = new DataManagerImplement(this.dt);
			}
			managerInstance.commitSnapData(objectList.toArray());
		} else {
			log.info("no ref objs need set snapdata");
		}

	}

	@Override
	public void onEnded(boolean rollbacked) {
		CommitListener.super.onEnded(rollbacked);
		// Pairs with the increment in addToCurrentTX, so the count only tracks transactions still
		// open.
		thDataSetCount.get().decrementAndGet();
	}

}
