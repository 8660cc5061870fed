package br.com.lanbemex.cybersource;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the replyMessage element of the transaction data namespace, so that the unmarshaller
 * returns it as a JAXBElement wrapping ReplyMessage.
 */
@XmlRegistry
public class ObjectFactory 
{
    private final static QName _ReplyMessage_QNAME = new QName("urn:schemas-cybersource-com:transaction-data-1.137", "replyMessage");

    @XmlElementDecl(namespace = "urn:schemas-cybersource-com:transaction-data-1.137", name = "replyMessage")
    public JAXBElement<ReplyMessage> createReplyMessage(ReplyMessage value) 
    {
        return new JAXBElement<ReplyMessage>(_ReplyMessage_QNAME, ReplyMessage.class, null, value);
    }
}
