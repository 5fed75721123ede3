// Stand-in for the IFS application layer's Connect handler (bean FndConnectHandler), which cannot be had:
// not IFS code. It reads the configuration tables, sets message errors and executes a message body as one
// SQL statement, as IFS runs a background job.
package ifs.application.fndconnectframework;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.views.ConfigCacheView;
import ifs.fnd.connect.views.ConfigInstance;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSortField;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless(name = "FndConnectHandler")
public class FndConnectHandlerBean implements FndConnectHandlerLocal {

    @Resource
    private SessionContext sessionContext;

    @Override
    public ConfigCacheView loadConfig() throws IfsException {
        return new ConfigCacheView(queryConfigInstance(new FndQueryRecord(new ConfigInstance())));
    }

    @Override
    public ConfigInstanceArray queryConfigInstance(FndQueryRecord query) throws IfsException {
        ConfigInstance cond = (ConfigInstance) query.getCondition();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select i.group_name, i.instance_type, i.instance_name, p.parameter_name, p.parameter_value"
                + " from config_instance i left join config_instance_param p on p.group_name = i.group_name and p.instance_name = i.instance_name"
                + " where true");
        for (FndAttribute attr : new FndAttribute[] {cond.groupName, cond.instanceType, cond.instanceName})
            addCondition(sql, params, "i.", attr);
        if (!cond.parameters.isEmpty()) {
            StringJoiner names = new StringJoiner(" or ", " and (", ")");
            for (ConfigInstanceParam param : cond.parameters) {
                names.add("p.parameter_name = ?");
                params.add(param.parameterName.getTrimmedValue());
            }
            sql.append(names);
        }
        StringJoiner order = new StringJoiner(", ", " order by ", ", p.parameter_name");
        order.setEmptyValue(" order by i.group_name, i.instance_name, p.parameter_name");
        for (FndSortField field : query.getOrderBy())
            order.add("i." + field.getName());
        sql.append(order);

        ConfigInstanceArray result = new ConfigInstanceArray();
        try (Connection c = getConnection(); PreparedStatement st = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                st.setObject(i + 1, params.get(i));
            try (ResultSet rs = st.executeQuery()) {
                ConfigInstance inst = null;
                while (rs.next()) {
                    if (inst == null || !inst.groupName.getValue().equals(rs.getString(1)) || !inst.instanceName.getValue().equals(rs.getString(3))) {
                        inst = new ConfigInstance();
                        inst.groupName.setValue(rs.getString(1));
                        inst.instanceType.setValue(rs.getString(2));
                        inst.instanceName.setValue(rs.getString(3));
                        result.add(inst);
                    }
                    if (rs.getString(4) != null) {
                        ConfigInstanceParam param = new ConfigInstanceParam();
                        param.parameterName.setValue(rs.getString(4));
                        param.parameterValue.setValue(rs.getString(5));
                        inst.parameters.add(param);
                    }
                }
            }
        } catch (SQLException e) {
            throw new SystemException(e, "Could not query configuration instances: &1", e.getMessage());
        }
        return result;
    }

    @Override
    public void setError(long applicationMessageId, String errorText) throws IfsException {
        try (Connection c = getConnection();
             PreparedStatement st = c.prepareStatement("update application_message set state = 'Failed', error_text = ? where application_message_id = ?")) {
            st.setString(1, errorText);
            st.setLong(2, applicationMessageId);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new SystemException(e, "Could not set error on application message [&1]: &2", applicationMessageId, e.getMessage());
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void executeMessage(long applicationMessageId) throws IfsException {
        try (Connection c = getConnection();
             PreparedStatement st = c.prepareStatement("select body from application_message where application_message_id = ?")) {
            st.setLong(1, applicationMessageId);
            String body;
            try (ResultSet rs = st.executeQuery()) {
                body = rs.next() ? rs.getString(1) : null;
            }
            if (body == null)
                throw new SystemException("Application message [&1] has no body", applicationMessageId);
            try (Statement exec = c.createStatement()) {
                exec.execute(body);
            }
        } catch (SQLException | IfsException e) {
            sessionContext.setRollbackOnly();
            throw new SystemException(e, "Application message [&1] failed: &2", applicationMessageId, e.getMessage());
        }
    }

    private static void addCondition(StringBuilder sql, List<Object> params, String alias, FndAttribute attr) {
        if (attr.getValue() != null) {
            sql.append(" and ").append(alias).append(attr.getName()).append(" = ?");
            params.add(attr.getValue().toString());
        }
    }

    private static Connection getConnection() throws SQLException {
        return FndJ2eeContext.getCurrentJ2eeContext().getDataSource().getConnection();
    }
}
