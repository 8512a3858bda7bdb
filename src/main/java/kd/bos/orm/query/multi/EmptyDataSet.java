package kd.bos.orm.query.multi;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;

/**
 * The result of a query that is known to find nothing: no rows, and one column per select field
 * (typed by its property, a reference by the referenced key).
 */
public final class EmptyDataSet {

    private EmptyDataSet() {
    }

    public static DataSet createEmptyDataSet(String algoKey, PropertyField[] selectFields) {
        Field[] fs = new Field[selectFields.length];
        for (int i = 0; i < fs.length; i++) {
            IDataEntityProperty dp = selectFields[i].getPeropertyType();
            if (dp instanceof IComplexProperty) {
                dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
            }
            DataType dt = dp == null ? DataType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
            fs[i] = new Field(selectFields[i].getAlias(), dt, true);
        }
        return Algo.create(algoKey).createDataSet(Collections.emptyIterator(), new RowMeta(fs));
    }

    public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] selectFields) {
        return new PeekingDataSet(algoKey, Collections.emptyList(), createEmptyDataSet(algoKey, selectFields));
    }
}
