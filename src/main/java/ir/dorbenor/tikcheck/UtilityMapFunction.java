package ir.dorbenor.tikcheck;

import b4.c_2;

import java.util.function.Function;

public final class UtilityMapFunction implements Function {
    @Override
    public final Object apply(Object o) {
        return Utility.getPointY((c_2) o);
    }
}
