package br.com.lanbemex.cybersource;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reply of the transaction processor, bound to the replyMessage element declared in
 * ObjectFactory. The reference property keeps every child element of the reply and makes
 * JAXBContext.newInstance(ReplyMessage.class) load that ObjectFactory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyMessage")
public class ReplyMessage 
{
    @XmlAnyElement(lax = true)
    protected List<Object> any;
}
