package androidx.databinding;

/** The app's data binding mapper, which DataBindingUtil loads: the modules' mappers merged. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.calvitia.ui.DataBinderMapperImpl());
        addMapper(new com.calvitia.map.DataBinderMapperImpl());
    }
}
