/*
 * Pairs a list of file records with the paging state for that list; both are null until set.
 */
package com.calsalio.open.lib.model;

import java.util.List;

public class ThirdBleDataModel {


    private List<BleFileDataModel> list;
    private PagerModel pager;

    public PagerModel getPager() {
        return pager;
    }

    public void setPager(PagerModel pager) {
        this.pager = pager;
    }

    public List<BleFileDataModel> getList() {
        return list;
    }

    public void setList(List<BleFileDataModel> list) {
        this.list = list;
    }

    /**
     * The nested toString calls print each record's full byte content.
     */
    @Override
    public String toString() {
        return "ThirdBLeDataModel{" +
                "list=" + list +
                ", pager=" + pager +
                '}';
    }
}
